// Stand-in for the kd.bos platform: applications, read from the bos_app rows of the store.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    /** The application with this number; an error when the store has none. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_app", "id", new QFilter[]{new QFilter("number", "=", appNumber)});
        if (row == null) {
            throw new KDException("no application " + appNumber);
        }
        AppInfo info = new AppInfo();
        info.setId(row.getString("id"));
        return info;
    }
}
