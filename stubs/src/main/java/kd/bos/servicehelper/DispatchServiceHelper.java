// Stand-in for the kd.bos platform: calls services of other applications; here the material versions of
// bd_materialversion (material, effectdate, expdate) behind "mpdm" / "MaterVerService".
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    /**
     * MaterVerService: getHighMatVerId(materialId, date, filter) -> the version in force at the date with the
     * latest effective date (Long, null when none); getAllMatVerIds(materialId, date, filter) -> the versions in
     * force at the date (List of Long); batchGetHighMatVerId(Map materialId -> date, filter) -> materialId ->
     * highest version id (materials without one left out). The filter, when not null, narrows the versions.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // cloudId is never read here, while the platform uses it to locate the service; the answer
        // depends only on appId, serviceName and methodName.
        if (!"mpdm".equals(appId) || !"MaterVerService".equals(serviceName)) {
            throw new UnsupportedOperationException(appId + "." + serviceName);
        }
        switch (methodName) {
            case "getHighMatVerId":
                return highest(versions((Long) params[0], (Date) params[1], (QFilter) params[2]));
            case "getAllMatVerIds":
                List<Long> ids = new ArrayList<>();
                versions((Long) params[0], (Date) params[1], (QFilter) params[2]).forEach(v -> ids.add(v.getLong("id")));
                return ids;
            case "batchGetHighMatVerId":
                Map<Long, Long> highest = new LinkedHashMap<>();
                ((Map<Long, Date>) params[0]).forEach((material, date) -> {
                    Long id = highest(versions(material, date, (QFilter) params[1]));
                    if (id != null) {
                        highest.put(material, id);
                    }
                });
                return highest;
            default:
                throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
    }

    private static List<DynamicObject> versions(Long materialId, Date date, QFilter filter) {
        QFilter[] filters = filter == null ? new QFilter[]{new QFilter("material", "=", materialId)}
                : new QFilter[]{new QFilter("material", "=", materialId), filter};
        List<DynamicObject> inForce = new ArrayList<>();
        for (DynamicObject version : QueryServiceHelper.query("bd_materialversion", "id, effectdate, expdate", filters)) {
            Date from = (Date) version.get("effectdate");
            Date to = (Date) version.get("expdate");
            if ((from == null || !from.after(date)) && (to == null || !to.before(date))) {
                inForce.add(version);
            }
        }
        return inForce;
    }

    private static Long highest(List<DynamicObject> versions) {
        DynamicObject best = null;
        for (DynamicObject version : versions) {
            Date from = (Date) version.get("effectdate");
            Date bestFrom = best == null ? null : (Date) best.get("effectdate");
            if (best == null || from != null && (bestFrom == null || from.after(bestFrom)
                    || from.equals(bestFrom) && version.getLong("id") > best.getLong("id"))) {
                best = version;
            }
        }
        return best == null ? null : best.getLong("id");
    }
}
