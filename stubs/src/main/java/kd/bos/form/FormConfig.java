// Stand-in for the kd.bos platform: the configuration of a form.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    public String getEntityTypeId() { throw new UnsupportedOperationException(); }

    public LocaleString getCaption() { throw new UnsupportedOperationException(); }
}
