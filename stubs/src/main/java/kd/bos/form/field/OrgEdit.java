// Stand-in for the kd.bos platform: the edit control of an org field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
