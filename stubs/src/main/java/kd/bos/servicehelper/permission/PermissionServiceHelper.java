// Stand-in for the kd.bos platform: user permissions, granted unless a row of bos_perm_deny denies them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** Every org when nothing is denied; else the orgs that no deny row names for the user, entity and item. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityName, String permItem) {
        Set<Long> denied = deniedOrgs(userId, entityName, permItem);
        List<Long> orgs = new ArrayList<>();
        QueryServiceHelper.query("bos_org", "id", new QFilter[0]).forEach(row -> {
            if (!denied.contains(row.getLong("id"))) {
                orgs.add(row.getLong("id"));
            }
        });
        boolean all = denied.isEmpty();
        return new HasPermOrgResult() {
            public boolean hasAllOrgPerm() {
                return all;
            }

            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }

    /** 1 when granted, 0 when a deny row names the user, org, entity and item (the callers read 0 as denied). */
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityName, String permItem) {
        return deniedOrgs(userId, entityName, permItem).contains(orgId) ? 0 : 1;
    }

    private static Set<Long> deniedOrgs(long userId, String entityName, String permItem) {
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("entity", "=", entityName),
            new QFilter("permitem", "=", permItem)};
        Set<Long> orgs = new HashSet<>();
        QueryServiceHelper.query("bos_perm_deny", "org", filters).forEach(row -> orgs.add(row.getLong("org")));
        return orgs;
    }
}
