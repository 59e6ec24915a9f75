// Stand-in for the kd.bos platform: an open list form: the main list "billlistap" of its entity and the list's operations.
package kd.bos.mvc.list;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormView;
import kd.bos.org.model.OrgView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The list plug-ins listen to the main list's setFilter; a custom param rootId keeps an org list to that org and
 * the orgs below it. Data operations (save ... disable) run on the selected rows, then the list loads again; an
 * operation of another type runs on them when the entity registers server plug-ins on it; "refresh" loads the list
 * again; "new" opens the bill; "export" gives the selected rows (all rows when none is selected) with their header
 * fields, entries empty, to afterQueryOfExport.
 */
public abstract class AbstractListView extends FormView {
    public static final String LIST = "billlistap";
    private final String billFormId;
    private DynamicObject[] exported;

    protected AbstractListView(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getEntityTypeId() {
        return billFormId;
    }

    protected BillList list() {
        return getControl(LIST);
    }

    @Override
    protected void build() {
        super.build();
        if (!(controls.get(LIST) instanceof BillList)) {
            add(LIST, new BillList());
        }
        if (!controls.containsKey("filtercontainerap")) {
            add("filtercontainerap", new FilterContainer());
        }
        list().setBillFormId(billFormId);
        if (param instanceof ListShowParameter) {
            ListFilterParameter shown = ((ListShowParameter) param).getListFilterParameter();
            Object rootId = param.getCustomParam("rootId");
            if (rootId != null) {
                // an org list rooted at an org offers that org and the orgs below it in the view it is given
                OrgView view = OrgView.of(String.valueOf(param.getCustomParam("orgViewSchemeNumber")));
                shown.getQFilters().add(new QFilter("id", "in", view.subtree(((Number) rootId).longValue())));
            }
            list().setShowFilter(shown);
        }
        plugins.stream().filter(p -> p instanceof SetFilterListener).forEach(p -> list().addSetFilterListener((SetFilterListener) p));
    }

    @Override
    protected void beforeBind() {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(list(), list().getColumns());
        eachList(p -> p.beforeCreateListColumns(args));
    }

    protected void eachList(java.util.function.Consumer<AbstractListPlugin> call) {
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                call.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected ListSelectedRowCollection selection() {
        return list().getSelectedRows();
    }

    @Override
    protected OperationResult execute(String type, FormOperate op) {
        List<Object> pks = op.getListSelectedData().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
            case "enable":
            case "disable":
                OperationResult result = OperationServiceHelper.executeOperate(type, billFormId, selected(pks), op.getOption());
                list().refresh();
                return result;
            case "refresh":
                list().refresh();
                break;
            case "new":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(billFormId);
                showForm(bill);
                break;
            case "export":
                QFilter filter = pks.isEmpty() ? new QFilter("id", "in", list().ids()) : new QFilter("id", "in", pks);
                DynamicObject[] rows = BusinessDataServiceHelper.load(billFormId, "", new QFilter[]{filter});
                // the export query reads the list's header columns: entries come empty
                Arrays.stream(rows).forEach(r -> r.getDataEntityType().getProperties().stream().filter(p -> p instanceof EntryProp)
                        .forEach(p -> r.getDynamicObjectCollection(p.getName()).clear()));
                AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this, rows);
                eachList(p -> p.afterQueryOfExport(e));
                exported = e.getQueryValues();
                print("exported " + exported.length + " rows");
                break;
            default:
                if (!OperationServiceHelper.plugIns(op.getOperateKey(), billFormId).isEmpty()) {
                    return OperationServiceHelper.executeOperate(op.getOperateKey(), billFormId, selected(pks), op.getOption());
                }
        }
        OperationResult done = new OperationResult();
        done.setSuccess(true);
        return done;
    }

    private DynamicObject[] selected(List<Object> pks) {
        return BusinessDataServiceHelper.loadFromCache(pks.toArray(), billFormId).values().toArray(new DynamicObject[0]);
    }

    /** A look-up list returns its selection to the form that showed it and closes. */
    public void ok() {
        returnDataToParent(list().getSelectedRows());
        close();
    }

    /** The user clicks the hyperlink of a row: billListHyperLinkClick, then (unless cancelled) beforeShowBill and the bill opens. */
    public void hyperlink(Object pk) {
        print("hyperlink " + pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(list());
        eachList(p -> p.billListHyperLinkClick(args));
        if (args.isCancel()) {
            return;
        }
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(billFormId);
        bill.setPkId(pk);
        bill.setStatus(OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        eachList(p -> p.beforeShowBill(e));
        showForm(bill);
    }

    /** The rows the last export gave. */
    public DynamicObject[] exported() {
        return exported;
    }
}
