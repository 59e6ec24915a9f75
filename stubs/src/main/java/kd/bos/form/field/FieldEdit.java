// Stand-in for the kd.bos platform: the edit of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString displayName;

    /** The field's name from the metadata's "names" (its key when none is given). */
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getFieldKey() {
        return getKey();
    }

    /** Enables or locks this field in one row; the key names the caller's property path and is not used. */
    public void setEnable(String key, boolean enable, int row) {
        getView().setEnable(enable, row, getKey());
    }
}
