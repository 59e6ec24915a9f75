// Stand-in for the kd.bos platform: the edit control of a combo field.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) { throw new UnsupportedOperationException(); }
}
