// Stand-in for the kd.bos platform: base data control: views, master ids and filters, from the control tables.
package kd.bos.servicehelper.basedata;

import kd.bos.bd.service.BaseDataCtrl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Meta;

public class BaseDataServiceHelper {

    /** The entity's control view (a bos_org_viewschema: id, number, treetype), or null when none is set. */
    public static DynamicObject getCtrlview(String entityType) {
        Long viewId = BaseDataCtrl.ctrlViewId(entityType);
        return viewId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(viewId, "bos_org_viewschema");
    }

    public static String getMasterIdPropName(String entityType) {
        return BaseDataCtrl.masterIdProp(entityType);
    }

    /** The column of the master id property, e.g. fmasterid. */
    public static String getMasterIdFieldName(String entityType) {
        String prop = BaseDataCtrl.masterIdProp(entityType);
        return prop == null ? null : Meta.column(prop, BaseDataCtrl.fieldType(entityType, prop));
    }

    /** The data the org may use: created by it, or assigned to it in the use table. */
    public static QFilter getBaseDataFilter(String entityType, Long orgId) {
        return BaseDataCtrl.useFilter(entityType, orgId);
    }

    /** A control plug-in when the entity's settings hold an org filter (a QFilter.of expression), else null. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) {
        String expression = BaseDataCtrl.text(entityType, "orgfilter");
        return expression == null || expression.trim().isEmpty() ? null : () -> QFilter.of(expression);
    }
}
