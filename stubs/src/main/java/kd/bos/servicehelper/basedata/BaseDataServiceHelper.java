// Stand-in for the kd.bos platform: base data control: views, master ids and filters.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static DynamicObject getCtrlview(String entityType) { throw new UnsupportedOperationException(); }

    public static String getMasterIdPropName(String entityType) { throw new UnsupportedOperationException(); }

    public static String getMasterIdFieldName(String entityType) { throw new UnsupportedOperationException(); }

    public static QFilter getBaseDataFilter(String entityType, Long orgId) { throw new UnsupportedOperationException(); }

    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) { throw new UnsupportedOperationException(); }
}
