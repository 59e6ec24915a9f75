// Stand-in for the kd.bos platform: form metadata by form id, from the metadata files.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Meta;

public class FormMetadataCache {

    /** A list form's entity is its billFormId, any other form's its own number; the caption defaults to the number. */
    public static FormConfig getFormConfig(String formId) {
        Meta.Def def = Meta.def(formId);
        if (def == null) {
            return null;
        }
        return new FormConfig(def.billFormId != null ? def.billFormId : def.number,
                new LocaleString(def.caption != null ? def.caption : def.number));
    }
}
