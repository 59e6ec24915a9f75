// Stand-in for the kd.bos platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public LocaleString getDisplayName() { throw new UnsupportedOperationException(); }

    public String getFieldKey() { throw new UnsupportedOperationException(); }

    public void setEnable(String key, boolean enable, int row) { throw new UnsupportedOperationException(); }
}
