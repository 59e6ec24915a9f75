// Stand-in for the kd.bos platform: data rule checks of base data, over the denied permissions.
package kd.bos.form.plugin.bdctrl.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.BaseDataCtrl;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionValidatorHelper {

    /** {"messages": one line per data the current user may not operate on in the org; empty when all may}. */
    public static Map<String, Object> checkDataRule(String appId, String entityType, String permItem, Long orgId, String operation, List<Long> dataIds) {
        List<String> messages = new ArrayList<>();
        long userId = RequestContext.get().getCurrUserId();
        if (!dataIds.isEmpty() && PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityType, permItem) == 0) {
            String number = BaseDataCtrl.fieldType(entityType, "number") != null ? "number" : "id";
            QueryServiceHelper.query(entityType, number, new QFilter[]{new QFilter("id", "in", dataIds)})
                    .forEach(row -> messages.add(String.format("没有数据“%s”的“%s”权限。", row.getString(number), operation)));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("messages", messages);
        return result;
    }

    /** A modal form "bos_datarulemessages" that lists the messages (custom param "messages"). */
    public static FormShowParameter buildFormShowParameter(List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_datarulemessages");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("messages", messages);
        return parameter;
    }
}
