// Stand-in for the kd.bos platform: the edit of a combo field; the items set on it are recorded on its view.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        view().record("combo", getKey(), items);
    }
}
