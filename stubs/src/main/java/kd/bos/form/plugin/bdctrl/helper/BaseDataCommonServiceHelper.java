// Stand-in for the kd.bos platform: facts about base data entities for forms.
package kd.bos.form.plugin.bdctrl.helper;

import kd.bos.bd.service.BaseDataCtrl;

public class BaseDataCommonServiceHelper {

    /** Whether the entity is business info of the material: its master id refers to bd_material. */
    public static boolean isMaterialInfo(String entityType) {
        return !"bd_material".equals(entityType)
                && "bd_material".equals(BaseDataCtrl.refOf(entityType, BaseDataCtrl.masterIdProp(entityType)));
    }
}
