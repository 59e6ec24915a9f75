/*
 * Checks organization permissions on the customer group standard list. Before a hyperlink open or
 * a mapped operation, the organization id stored in the page cache under createOrg must be
 * present, and PermissionServiceHelper.checkPermission for the current user on
 * bd_customergroupstandard must not return 0. beforeDoOperation maps each operation key to a
 * permission item. billListHyperLinkClick checks one fixed item. Lists opened in lookup mode skip
 * both checks.
 */
package kd.bd.master.list;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CustomerGroupStandardListPlugin extends GroupStandardTempListPlugin {

    public static final String PGCACHE_CREATEORG = "createOrg";
    public static final String PROP_CREATE_ORG = "createorg";
    public static final String TBL_DESIGNATEPURPOSE = "tbldesignatepurpose";
    public static final String TBL_CUSTOMERGROUP = "tblcustomergroup";


    public static final String OP_SAVE = "save";
    public static final String OP_DELETE = "delete";
    public static final String OP_NEW = "new";
    public static final String OP_DISABLE = "disable";
    public static final String OP_ENABLE = "enable";
    public static final String OP_EXPORTLIST = "exportlist";
    public static final String OP_EXPORTLIST_EXPT = "exportlist_expt";
    public static final String OP_EXPORTLISTBYSELECTFIELDS = "exportlistbyselectfields";
    public static final String OP_IMPORTDATA = "importdata";
    public static final String OP_IMPORTDETAILS = "importdetails";
    public static final String OP_IMPORTTEMPLATELIST = "importtemplatelist";
    public static final String OP_COPY = "copy";

    /**
     * 给过滤面板添加 F7 选择前监听事件
     */
    @Override
    public void initialize() {
        // Registers this plugin on the filter container so before-F7-select events from the filter
        // panel reach it.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }

    /**
     * 超链结点击
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the link opens without the organization and permission checks.
        if (param.isLookUp()) {
            super.billListHyperLinkClick(evt);
            return;
        }
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);

        // With no organization cached, the link is cancelled with an error notice before any
        // permission call.
        if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择业务组织。", "CustomerGroupStandardListPlugin_0", "bd-master-formplugin"));
            evt.setCancel(true);
            return;
        }
        // A result of 0 counts as no permission. The notice reports missing modify permission, and
        // the open is cancelled.
        if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()),
                "DIM_ORG", Long.parseLong(createOrg), appNumber, "bd_customergroupstandard", "4715a0df000000ac") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该用户在当前业务组织下没有修改权限。", "CustomerGroupStandardListPlugin_7", "bd-master-formplugin"));
            evt.setCancel(true);
            return;
        }

        super.billListHyperLinkClick(evt);
    }

    /**
     * 校验是否有组织权限
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // The parent's handling runs before these checks, even when this method later cancels.
        super.beforeDoOperation(args);
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup-mode lists skip every organization and permission check below.
        if (param.isLookUp()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String createOrg = this.getPageCache().get(PGCACHE_CREATEORG);
        String permItem = "";
        String operateName = null;//操作名称
        // Delete, disable and enable copy the cached organization into the operation option as
        // variable createOrg, which happens before the blank check.
        if (OP_DELETE.equalsIgnoreCase(operate.getOperateKey()) || OP_DISABLE.equalsIgnoreCase(operate.getOperateKey())
                || OP_ENABLE.equalsIgnoreCase(operate.getOperateKey())) {
            String useOrgId = this.getPageCache().get("createOrg");
            operate.getOption().setVariableValue(PGCACHE_CREATEORG, useOrgId);
        }
        // A blank organization cancels every operation that reaches this point, including ones
        // that map to no permission item.
        if (StringUtils.isBlank(createOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择业务组织。", "CustomerGroupStandardListPlugin_0", "bd-master-formplugin"));
            args.setCancel(true);
            return;
        }
        // Maps the operation key, ignoring case, to a fixed permission item. Keys not listed here,
        // such as save, leave permItem empty and skip the check.
        if (OP_NEW.equalsIgnoreCase(operate.getOperateKey()) || OP_COPY.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "47156aff000000ac";
        } else if (OP_DELETE.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "4715e1f1000000ac";
        } else if (OP_DISABLE.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "47160c2b000000ac";
        } else if (OP_ENABLE.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "4730fc5d000000ac";
        } else if (OP_EXPORTLIST.equalsIgnoreCase(operate.getOperateKey()) || OP_EXPORTLIST_EXPT.equalsIgnoreCase(operate.getOperateKey())
                || OP_EXPORTLISTBYSELECTFIELDS.equalsIgnoreCase(operate.getOperateKey())) {
            // All three export variants share one item, and so do the three import variants, each
            // with a localized display name set up front.
            permItem = "4730fc9f000004ae";
            operateName = ResManager.loadKDString("导出", "CustomerGroupStandardListPlugin_8", "bd-master-formplugin");
        } else if (OP_IMPORTDATA.equalsIgnoreCase(operate.getOperateKey()) || OP_IMPORTDETAILS.equalsIgnoreCase(operate.getOperateKey())
                || OP_IMPORTTEMPLATELIST.equalsIgnoreCase(operate.getOperateKey())) {
            permItem = "4730fc9f000003ae";
            operateName = ResManager.loadKDString("导入", "CustomerGroupStandardListPlugin_9", "bd-master-formplugin");
        }
        // 若功能权限号不存在，则不校验
        if (StringUtils.isBlank(permItem)) {
            return;
        }
        // 操作名称为空，则动态获取操作名称
        if (StringUtils.isBlank(operateName)) {
            // Other mapped operations use their own name, so a denied delete names the delete
            // operation in the message.
            operateName = operate.getOperateName().toString();
        }
        // A result of 0 cancels the operation with a notice naming it. Any other result lets it
        // proceed.
        if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG",
                Long.parseLong(createOrg), appNumber, "bd_customergroupstandard", permItem) == 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该用户在当前业务组织下没有%1$s权限。", "CustomerGroupStandardListPlugin_5", "bd-master-formplugin"), operateName));
            args.setCancel(true);
        }
    }

    /**
     * 获取实体编码
     */
    @Override
    protected String getMasterEntityNumber() {
        // Entity number that GroupStandardTempListPlugin uses as its master entity.
        return "bd_customer";
    }
}
