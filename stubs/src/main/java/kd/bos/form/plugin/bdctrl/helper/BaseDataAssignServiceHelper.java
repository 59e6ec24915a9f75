// Stand-in for the kd.bos platform: shows what an assignment refused, as an error notification on the view.
package kd.bos.form.plugin.bdctrl.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataAssignServiceHelper {

    /** One line per refused pair: data number, org name and the reason. */
    public static void noticeAfterAssignError(Map<Long, Map<Long, String>> result, Map<Long, String> idNumberMap, IFormView view) {
        if (result == null || result.isEmpty()) {
            return;
        }
        Map<Long, String> orgNames = new HashMap<>();
        Set<Long> orgIds = new HashSet<>();
        result.values().forEach(orgs -> orgIds.addAll(orgs.keySet()));
        QueryServiceHelper.query("bos_org", "id, name", new QFilter[]{new QFilter("id", "in", orgIds)})
                .forEach(row -> orgNames.put(row.getLong("id"), row.getString("name")));
        List<String> lines = new ArrayList<>();
        result.forEach((dataId, orgs) -> orgs.forEach((orgId, reason) -> lines.add(String.format("“%s”分配到“%s”失败：%s",
                idNumberMap == null ? dataId : idNumberMap.getOrDefault(dataId, String.valueOf(dataId)),
                orgNames.getOrDefault(orgId, String.valueOf(orgId)), reason))));
        view.showErrorNotification(String.join("\n", lines));
    }
}
