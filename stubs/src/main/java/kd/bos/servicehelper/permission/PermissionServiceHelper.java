// Stand-in for the kd.bos platform: user permissions.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityName, String permItem) { throw new UnsupportedOperationException(); }

    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityName, String permItem) { throw new UnsupportedOperationException(); }
}
