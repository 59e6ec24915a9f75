// Stand-in for the kd.bos platform: the edit control of a user field.
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}
