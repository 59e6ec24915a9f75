// Stand-in for the kd.bos platform: data rule checks of base data.
package kd.bos.form.plugin.bdctrl.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class PermissionValidatorHelper {

    public static Map<String, Object> checkDataRule(String appId, String entityType, String permItem, Long orgId, String operation, List<Long> dataIds) { throw new UnsupportedOperationException(); }

    public static FormShowParameter buildFormShowParameter(List<String> messages) { throw new UnsupportedOperationException(); }
}
