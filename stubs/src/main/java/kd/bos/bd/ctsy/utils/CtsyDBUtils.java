// Stand-in for the kd.bos platform: base data use-only switches, from the entity's control settings.
package kd.bos.bd.ctsy.utils;

import kd.bos.bd.service.BaseDataCtrl;

public class CtsyDBUtils {

    /** Whether the entity is only used here and governed elsewhere (flag "useonly" of bos_bdctrl_entity). */
    public static boolean ctsyBaseDataUseOnly(String entityType) {
        return BaseDataCtrl.flag(entityType, "useonly");
    }
}
