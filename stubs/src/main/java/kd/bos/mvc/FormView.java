// Stand-in for the kd.bos platform: an open form: its plug-ins, model, controls and page cache, what the user does on it and what it shows.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SearchClickEvent;
import kd.bos.filter.SearchClickListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.HyperLinkClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeBasedataSetValueEvent;
import kd.bos.form.field.events.BeforeBasedataSetValueListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.BatchFillEntry;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Meta;

/**
 * Controls come from the metadata: every field its edit (BasedataEdit for ref, OrgEdit for ref:bos_org, UserEdit for
 * ref:bos_user, ComboEdit for combo, FieldEdit otherwise), every entry an EntryGrid, and "controls" the rest by kind:
 * "billlist[:entity]", "container:a,b", "toolbar:item=operation,item", "button", "treeview", "search[:field,field]",
 * "filtercontainer", "grid"; any other kind (e.g. "tab") is a plain control. Tab pages need no entry. "names" gives
 * the fields' display names. "operations" maps a key to its type, optionally with a name ("delete:删除"): save,
 * submit, audit, unaudit, delete, enable, disable (run on the data), refresh, new, copy, close, batchfill, export
 * (lists) and donothing (any other type does nothing either). Everything the view records is printed as one line
 * "[formId] ...".
 */
public class FormView implements IFormView {
    private static final Map<String, String> DATA_OPERATIONS = Map.of("save", "保存", "submit", "提交", "audit", "审核",
            "unaudit", "反审核", "delete", "删除", "enable", "启用", "disable", "禁用");
    private static final AtomicLong PAGES = new AtomicLong();
    protected FormShowParameter param;
    protected Meta.Def def;
    protected FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<Object> otherPlugins = new ArrayList<>();
    protected FormDataModel model;
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Object> state = new HashMap<>();
    private final List<String> notices = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> updates = new ArrayList<>();
    private String confirm;
    private ConfirmCallBackListener confirmListener;
    private BeforeBatchFillEntryArgs fill;
    private Object returnData;
    private boolean closed;
    protected FormOperate lastOperate;
    private final List<FormOperate> operates = new ArrayList<>();
    private String label;

    /** Host hook: opens the form of the parameter (a list view when it names a billFormId) and runs its lifecycle. */
    public static FormView open(FormShowParameter p, FormView parent) {
        Meta.Def own = Meta.def(p.getFormId());
        String bill = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
        bill = bill == null && own != null ? own.billFormId : bill;
        if (own == null && (bill == null || Meta.def(bill) == null)) {
            throw new IllegalArgumentException("no metadata for form " + p.getFormId());
        }
        FormView view = bill == null ? new FormView() : new ListView(bill);
        view.def = own != null ? own : listDef(p.getFormId(), bill);
        view.label = own != null ? p.getFormId() : p.getFormId() + ":" + bill;
        view.param = p;
        view.parent = parent;
        view.start();
        return view;
    }

    /** A generic list form (bos_list, bos_listf7, ...) of an entity takes the entity's "list" part of its file. */
    private static Meta.Def listDef(String formId, String bill) {
        JSONObject list = Meta.def(bill).raw.getJSONObject("list");
        Meta.Def def = list == null ? new Meta.Def() : list.toJavaObject(Meta.Def.class);
        def.number = formId;
        def.billFormId = bill;
        def.raw = new JSONObject();
        def.raw.put("appId", Meta.def(bill).raw.get("appId"));
        def.raw.putAll(list == null ? Map.of() : list);
        return def;
    }

    private void start() {
        if (param.getPageId() == null) {
            param.setPageId("page" + PAGES.incrementAndGet());
        }
        if (param.getAppId() == null) {
            param.setAppId(def.raw.getString("appId"));
        }
        SessionManager.VIEWS.put(getPageId(), this);
        if (parent != null) {
            parent.children.add(this);
        }
        for (String name : def.plugins) {
            try {
                Object plugin = Class.forName(name).getDeclaredConstructor().newInstance();
                if (plugin instanceof AbstractFormPlugin) {
                    ((AbstractFormPlugin) plugin).setView(this);
                    plugins.add((AbstractFormPlugin) plugin);
                } else {
                    otherPlugins.add(plugin);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name + " cannot be created", e);
            }
        }
        model = new FormDataModel(this, def);
        build();
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        print("open" + (pk == null ? "" : " " + pk) + " " + param.getCustomParams());
        each(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        each(p -> p.registerListener(e));
        beforeBind();
        if (pk == null || "0".equals(pk.toString()) || !model.load(pk)) {
            model.createNew();
            each(p -> p.afterCreateNewData(e));
        }
        bind();
    }

    protected void build() {
        def.fields.forEach((key, type) -> add(key, edit(type)));
        def.entries.forEach((key, entry) -> {
            add(key, new EntryGrid());
            entry.fields.forEach((field, type) -> add(field, edit(type)));
        });
        def.controls.forEach((key, kind) -> add(key, newControl(Meta.kind(kind), Meta.argument(kind))));
        def.controls.forEach((key, kind) -> {
            if ("container".equals(Meta.kind(kind))) {
                for (String item : Meta.argument(kind).split(",")) {
                    ((Container) controls.get(key)).getItems().add(control(item.trim()));
                }
            }
        });
        JSONObject names = def.raw.getJSONObject("names");
        controls.values().stream().filter(c -> c instanceof FieldEdit).forEach(c -> ((FieldEdit) c).setDisplayName(
                new LocaleString(names != null && names.containsKey(c.getKey()) ? names.getString(c.getKey()) : c.getKey())));
    }

    private static Control edit(String type) {
        if (type.equals("ref:bos_org")) {
            return new OrgEdit();
        }
        if (type.equals("ref:bos_user")) {
            return new UserEdit();
        }
        if (Meta.isRef(type) || "mulref".equals(Meta.kind(type))) {
            return new BasedataEdit();
        }
        return "combo".equals(type) ? new ComboEdit() : new FieldEdit();
    }

    private static Control newControl(String kind, String args) {
        switch (kind) {
            case "billlist":
                BillList list = new BillList();
                list.setBillFormId(args);
                return list;
            case "container":
                return new Container();
            case "treeview":
                return new TreeView();
            case "search":
                return new Search();
            case "filtercontainer":
                return new FilterContainer();
            case "grid":
                return new EntryGrid();
            default:
                return new Control();
        }
    }

    protected Control add(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
        return control;
    }

    /** The control of the key; a plain one is made for a key the metadata does not name. */
    protected Control control(String key) {
        return controls.containsKey(key) ? controls.get(key) : add(key, new Control());
    }

    protected void beforeBind() {
    }

    /** beforeBindData, afterBindData, then the visible lists load their rows. */
    protected void bind() {
        EventObject e = new EventObject(this);
        each(p -> p.beforeBindData(e));
        each(p -> p.afterBindData(e));
        loadLists();
    }

    private void loadLists() {
        controls.values().stream().filter(c -> c instanceof BillList && isVisible(c.getKey())).forEach(c -> ((BillList) c).bind());
    }

    protected void each(Consumer<AbstractFormPlugin> call) {
        new ArrayList<>(plugins).forEach(call);
    }

    protected void eachBill(Consumer<AbstractBillPlugIn> call) {
        each(p -> {
            if (p instanceof AbstractBillPlugIn) {
                call.accept((AbstractBillPlugIn) p);
            }
        });
    }

    // ------------------------------------------------------------------ host hooks

    /** Host hook: prints one line "[formId] text" ("[bos_list:bd_material] text" for a generic list form). */
    public void print(String text) {
        System.out.println("[" + label + "] " + text.replace('\n', ' ').replace('\r', ' '));
    }

    /** Host hook: records a state of a control ("visible", "enable", "mustinput", "combo", "cellstyle", "title"). */
    public void record(String what, String key, Object value) {
        state.put(what + ":" + key, value);
        print(what + " " + key + ": " + value);
    }

    /** Host hook: the model reports a change. */
    void propertyChanged(IDataEntityProperty property, ChangeData change) {
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{change});
        each(p -> p.propertyChanged(args));
    }

    /** Host hook: the edits of an entry's fields. */
    public List<FieldEdit> fieldEdits(String entryKey) {
        return def.entries.get(entryKey).fields.keySet().stream().map(k -> (FieldEdit) controls.get(k))
                .collect(Collectors.toList());
    }

    /** Host hook: the plug-in wants the clicks of these controls. */
    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            control(key);
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** Host hook: calls the close callback on its plug-in (or on an instance of the named class), on this view. */
    public void callBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        Object target = callBack.getPlugin();
        for (AbstractFormPlugin p : plugins) {
            target = target == null && p.getClass().getName().equals(callBack.getClassName()) ? p : target;
        }
        try {
            target = target == null ? Class.forName(callBack.getClassName()).getDeclaredConstructor().newInstance() : target;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("close callback " + callBack.getClassName() + " cannot be created", ex);
        }
        print("close callback " + callBack.getActionId());
        if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).closedCallBack(e);
        } else {
            ((ICloseCallBack) target).closedCallBack(e);
        }
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Only records the state and prints it; no page changes. On the kd.bos platform,
        // setVisible shows or hides the controls on the client.
        Arrays.stream(keys).forEach(k -> record("visible", k, visible));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // Only records the state and prints it. On the platform, setEnable locks or unlocks the
        // controls on the client.
        Arrays.stream(keys).forEach(k -> record("enable", k, enable));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // The row-level state is stored under "key#row" and nothing on a page changes. The
        // platform enables or disables the cells of that entry row on the client.
        Arrays.stream(keys).forEach(k -> record("enable", k + "#" + row, enable));
    }

    @Override
    public void showTipNotification(String message) {
        notice("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notice("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notice("success", message);
    }

    @Override
    public void showMessage(String message) {
        notice("message", message);
    }

    private void notice(String kind, String message) {
        // No notification appears. The text is only kept in notices and printed, where the
        // platform pops the message up on the client.
        notices.add(kind + ": " + message);
        print(kind + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // No box is shown and no answer comes back by itself: the listener is only called when the
        // host calls answer. The platform shows the box on the client and calls the listener's
        // plug-in when the user closes it.
        confirm = message;
        confirmListener = listener;
        print("confirm " + options + ": " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The ConfirmTypes argument is ignored here, although the platform uses it to choose the
        // kind of confirm box it shows.
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String title, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        // Title and detail are joined by a line break into one message, and the type is ignored.
        // The platform shows the title and the detail as separate parts of the box.
        showConfirm(title + "\n" + detail, options, listener);
    }

    /** Opens a form the metadata knows (or a generic list of a known entity) as a child view; records any other. */
    @Override
    public void showForm(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId("page" + PAGES.incrementAndGet());
        }
        shown.add(p);
        String bill = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
        print("show form " + p.getFormId() + (bill == null ? "" : " of " + bill) + " " + p.getCustomParams());
        // Only forms the metadata knows, or generic lists of a known entity, are opened as child
        // views; any other form is only recorded in shown. The platform opens whatever form the
        // parameter names on the client.
        if (Meta.def(p.getFormId()) != null || bill != null && Meta.def(bill) != null) {
            open(p, this);
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        // Only prints the page id. The platform pushes the given view's pending client actions to
        // the client.
        print("send form action " + view.getPageId());
    }

    @Override
    public void download(String url) {
        // The url is only kept and printed; nothing is fetched or handed to a browser, unlike the
        // platform, which makes the client download it.
        downloads.add(url);
        print("download " + url);
    }

    @Override
    public void updateView(String key) {
        // Only the key is recorded; no control is refreshed, unlike the platform, which sends the
        // control's current data to the client.
        updates.add(key);
        print("update " + key);
    }

    @Override
    public void updateView(String key, int row) {
        // Recorded as "key#row"; the platform would refresh that entry row on the client.
        updates.add(key + "#" + row);
        print("update " + key + "#" + row);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        IClientViewProxy proxy = (key, property, value) -> print("field property " + key + "." + property + ": " + value);
        return type == IClientViewProxy.class ? (T) proxy : null;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return operate(operationKey);
    }

    /** Closes the view; the parent's close callback (if any) gets what returnDataToParent gave. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        SessionManager.VIEWS.remove(getPageId());
        print("close");
        if (parent != null) {
            parent.children.remove(this);
            if (param.getCloseCallBack() != null) {
                parent.callBack(param.getCloseCallBack(), returnData);
            }
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        print("return data " + data);
    }

    // ------------------------------------------------------------------ operations

    /** beforeDoOperation (may cancel), the operation's type runs, afterDoOperation; the result (not successful: none ran). */
    protected OperationResult operate(String key) {
        String spec = def.operations.get(key);
        if (spec == null) {
            print("operation " + key + ": not in the metadata");
            return new OperationResult();
        }
        String type = Meta.kind(spec);
        String name = spec.contains(":") ? Meta.argument(spec) : DATA_OPERATIONS.getOrDefault(type, key);
        FormOperate op = "batchfill".equals(type) ? new BatchFillEntry(key, type, name)
                : new FormOperate(key, type, name, selection());
        lastOperate = op;
        operates.add(op);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        each(p -> p.beforeDoOperation(before));
        if (before.cancel) {
            print("operation " + key + ": cancelled");
            return new OperationResult();
        }
        OperationResult result = execute(type, op);
        print("operation " + key + ": " + (result.isSuccess() ? "done" : "failed "
                + result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList())));
        each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, result)));
        if ("close".equals(type)) {
            close();
        }
        return result;
    }

    protected ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    protected OperationResult execute(String type, FormOperate op) {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        if (DATA_OPERATIONS.containsKey(type)) {
            result = OperationServiceHelper.executeOperate(type, def.number, new DynamicObject[]{model.getDataEntity()},
                    op.getOption());
            if (result.isSuccess()) {
                model.setDataChanged(false);
                showSuccessNotification(op.getOperateName() + "成功。");
            }
        } else if ("refresh".equals(type)) {
            Object pk = model.getDataEntity().getPkValue();
            if (!Long.valueOf(0L).equals(pk) && model.load(pk)) {
                bind();
            }
        } else if ("new".equals(type)) {
            model.createNew();
            each(p -> p.afterCreateNewData(new EventObject(this)));
            bind();
        } else if ("copy".equals(type)) {
            copy();
        } else if ("batchfill".equals(type)) {
            batchFill();
        }
        return result;
    }

    private void batchFill() {
        BeforeBatchFillEntryArgs args = fill;
        eachBill(p -> p.beforeBatchFillEntry(args));
        if (!args.isCancel()) {
            Object value = model.getValue(args.getFieldKey(), args.getRowIndex());
            for (int row = args.getRowIndex() + 1; row < model.getEntryEntity(args.getEntryKey()).size(); row++) {
                model.setValue(args.getFieldKey(), value, row);
            }
        }
    }

    // ------------------------------------------------------------------ the user's actions

    /** The user types a value (beforeFieldPostBack, then the model's setValue); an entry field goes to the given row. */
    public void input(String key, Object value) {
        input(key, value, -1);
    }

    public void input(String key, Object value, int row) {
        String entry = model.entryOf(key);
        print("input " + key + (entry == null ? "" : "#" + row) + ": " + value);
        each(p -> p.beforeFieldPostBack(new BeforeFieldPostBackEvent(this, key, value)));
        if (entry == null) {
            model.setValue(key, value);
        } else {
            focus(entry, row < 0 ? model.getEntryCurrentRowIndex(entry) : row);
            model.setValue(key, value, model.getEntryCurrentRowIndex(entry));
        }
    }

    /** The user works on this entry row (it is added when missing). */
    public void focus(String entryKey, int row) {
        model.ensureRow(entryKey, row);
        model.setEntryCurrentRowIndex(entryKey, row);
    }

    /**
     * The user clicks a button (beforeClick, click to the plug-ins that listen to it) or a toolbar item
     * (beforeItemClick, itemClick, then the item's operation).
     */
    public void click(String key) {
        click(key, null);
    }

    /** Clicks a toolbar item (or a toolbar of that key) with this operation key. */
    public void click(String key, String operationKey) {
        print("click " + key + (operationKey == null ? "" : " " + operationKey));
        Control source = control(key);
        if (operationKey == null && (clickListeners.containsKey(key) || "button".equals(def.controls.get(key)))) {
            List<AbstractFormPlugin> listeners = clickListeners.getOrDefault(key, List.of());
            BeforeClickEvent before = new BeforeClickEvent(source);
            listeners.forEach(p -> p.beforeClick(before));
            if (!before.isCancel()) {
                listeners.forEach(p -> p.click(new EventObject(source)));
            }
            return;
        }
        String op = operationKey;
        for (Map.Entry<String, String> c : def.controls.entrySet()) {
            if (op == null && "toolbar".equals(Meta.kind(c.getValue()))) {
                for (String item : Meta.argument(c.getValue()).split(",")) {
                    op = item.trim().startsWith(key + "=") ? item.substring(item.indexOf('=') + 1).trim() : op;
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, key, op);
        each(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            print("click " + key + ": cancelled");
            return;
        }
        ItemClickEvent event = new ItemClickEvent(source, key, op);
        each(p -> p.itemClick(event));
        if (op != null && def.operations.containsKey(op)) {
            operate(op);
        }
    }

    /** The user selects rows of a list of the view (the selection starts again). */
    public void select(String listKey, Object... pks) {
        BillList list = getControl(listKey);
        list.clearSelection();
        for (Object pk : pks) {
            list.select(pk, null);
        }
        print("select " + listKey + ": " + list.getSelectedRows());
    }

    /** The user selects entry rows of one row of a list (added to the selection). */
    public void selectEntry(String listKey, Object pk, Object... entryPks) {
        BillList list = getControl(listKey);
        for (Object entryPk : entryPks) {
            list.select(pk, entryPk);
        }
        print("select " + listKey + ": " + list.getSelectedRows());
    }

    /** The user answers the open confirm box; OK counts as Yes. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        if (listener == null) {
            throw new IllegalStateException("no confirm box is open on " + param.getFormId());
        }
        confirm = null;
        confirmListener = null;
        MessageBoxResult answer = result == MessageBoxResult.OK ? MessageBoxResult.Yes : result;
        print("answer " + answer);
        ((AbstractFormPlugin) listener.getPlugin())
                .confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), answer));
    }

    /**
     * The user opens the F7 of a base data field: beforeF7Select with a look-up list parameter of the referenced
     * entity. Returns the parameter (its filters hold the listeners' filters) or null when a listener cancels.
     */
    public ListShowParameter f7(String key) {
        return f7(key, -1);
    }

    public ListShowParameter f7(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            focus(entry, row);
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(Meta.argument(model.typeOf(key)));
        p.setLookUp(true);
        Control edit = controls.get(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property(key), p);
        edit.listeners(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(e));
        print("f7 " + key + (e.isCancel() ? ": cancelled" : ": " + p.getBillFormId()));
        if (e.isCancel()) {
            return null;
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return p;
    }

    private IDataEntityProperty property(String key) {
        String entry = model.entryOf(key);
        DynamicObjectType type = model.getDataEntity() == null ? null : model.getDataEntity().getDataEntityType();
        type = type != null && entry != null ? type.getProperty(entry).getItemType() : type;
        IDataEntityProperty p = type == null ? null : type.getProperty(key);
        return p != null ? p : new DynamicProperty(key, "text", null);
    }

    /** The ids of the rows a list parameter (e.g. an F7) lists: its entity through its filters. */
    public static List<Object> ids(ListShowParameter p) {
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        filters.add(p.getListFilterParameter().getFilter());
        filters.removeIf(f -> f == null);
        return QueryServiceHelper.query(p.getBillFormId(), "id", filters.toArray(new QFilter[0])).stream()
                .map(r -> r.get("id")).collect(Collectors.toList());
    }

    /**
     * The user picks records in the F7 of a base data field: beforeBasedataSetValue, the value is set (a mulref
     * gets all; an entry field fills one row per record from the current row down, see focus), afterF7Select.
     */
    public void pick(String key, Object... pks) {
        print("pick " + key + ": " + Arrays.toString(pks));
        Control edit = controls.get(key);
        BeforeBasedataSetValueEvent before = new BeforeBasedataSetValueEvent(edit);
        edit.listeners(BeforeBasedataSetValueListener.class).forEach(l -> l.beforeBasedataSetValue(before));
        String entry = model.entryOf(key);
        if ("mulref".equals(Meta.kind(model.typeOf(key)))) {
            model.setValue(key, pks);
        } else if (entry == null) {
            model.setValue(key, pks.length == 0 ? null : pks[0]);
        } else {
            int first = model.getEntryCurrentRowIndex(entry);
            for (int i = 0; i < pks.length; i++) {
                focus(entry, first + i);
                model.setValue(key, pks[i], first + i);
            }
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(edit);
        edit.listeners(AfterF7SelectListener.class).forEach(l -> l.afterF7Select(after));
    }

    /** The user clicks the hyperlink of a field in an entry row. */
    public void hyperlink(String entryKey, String fieldKey, int row) {
        print("hyperlink " + entryKey + "." + fieldKey + "#" + row);
        focus(entryKey, row);
        Control grid = controls.get(entryKey);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldKey);
        grid.listeners(HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(e));
    }

    /** The user selects a tab page. */
    public void tab(String tabKey) {
        print("tab " + tabKey);
        TabSelectEvent e = new TabSelectEvent(control(tabKey), tabKey);
        each(p -> p.tabSelected(e));
    }

    /** The user pastes values into an entry column from the current row down (rows are added as needed). */
    public void paste(String entryKey, String fieldKey, Object... values) {
        print("paste " + entryKey + "." + fieldKey + ": " + Arrays.toString(values));
        int first = model.getEntryCurrentRowIndex(entryKey);
        List<Tuple<Integer, Object>> cells = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            cells.add(new Tuple<>(first + i, values[i]));
        }
        EntryGridSetRowDataEvent e = new EntryGridSetRowDataEvent(controls.get(entryKey), Map.of(fieldKey, cells));
        List<EntryGridSetRowDataListener> listeners = controls.get(entryKey).listeners(EntryGridSetRowDataListener.class);
        listeners.forEach(l -> l.entryGridSetRowData(e));
        for (Tuple<Integer, Object> cell : cells) {
            model.ensureRow(entryKey, cell.getItem1());
            model.setValue(fieldKey, cell.getItem2(), cell.getItem1());
        }
        listeners.forEach(l -> l.entryGridAfterSetRowData(e));
    }

    /** The user deletes entry rows (beforeDeleteRow may cancel). */
    public void deleteRow(String entryKey, int... rows) {
        EntryProp prop = (EntryProp) model.getDataEntity().getDataEntityType().getProperty(entryKey);
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(prop, rows);
        eachBill(p -> p.beforeDeleteRow(e));
        print("delete rows " + entryKey + " " + Arrays.toString(rows) + (e.isCancel() ? ": cancelled" : ""));
        if (!e.isCancel()) {
            Arrays.stream(rows).boxed().sorted((a, b) -> b - a).forEach(r -> model.deleteEntryRow(entryKey, r));
        }
    }

    /** The user imports rows into the form: initImportData; returns the event with its cancel messages. */
    public InitImportDataEventArgs importData(List<Map<String, Object>> rows) {
        InitImportDataEventArgs e = new InitImportDataEventArgs(rows);
        eachBill(p -> p.initImportData(e));
        print("import " + rows.size() + " rows, cancelled: " + e.getCancelMessages());
        return e;
    }

    /** The user copies the record: a new one with its values, afterCopyData, then binding. */
    public void copy() {
        DynamicObject source = model.getDataEntity();
        model.createNew();
        DynamicObject copy = model.getDataEntity();
        def.fields.keySet().forEach(f -> copy.set(f, copied(source, f)));
        def.entries.forEach((key, entry) -> source.getDynamicObjectCollection(key).forEach(row -> {
            DynamicObject to = copy.getDynamicObjectCollection(key).addNew();
            entry.fields.keySet().forEach(f -> to.set(f, copied(row, f)));
            to.set("seq", row.get("seq"));
        }));
        print("copy of " + source.getPkValue());
        eachBill(p -> p.afterCopyData(new EventObject(this)));
        bind();
    }

    /** A value to copy; a mulref gives its referenced objects (the copy gets rows of its own). */
    private static Object copied(DynamicObject from, String field) {
        Object value = from.get(field);
        return value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).stream()
                .map(r -> r.get("fbasedataid")).collect(Collectors.toList()) : value;
    }

    /** The user batch-fills an entry field from a row down: the operation of type batchfill. */
    public void batchFill(String entryKey, String fieldKey, int row) {
        focus(entryKey, row);
        fill = new BeforeBatchFillEntryArgs(entryKey, fieldKey, row);
        operate(def.operations.entrySet().stream().filter(o -> "batchfill".equals(Meta.kind(o.getValue())))
                .map(Map.Entry::getKey).findFirst().orElse("batchfill"));
    }

    /**
     * The user searches on a Search control: the enter event (its fields from "search:field,field", null for no text)
     * to its listeners, or to the plug-ins that listen to searches when it has none.
     */
    public void search(String key, String text) {
        print("search " + key + ": " + text);
        Control c = controls.get(key);
        String spec = def.controls.get(key);
        String fields = spec == null ? null : Meta.argument(spec);
        List<Map<String, Object>> searchFields = text == null || text.isBlank() || fields == null ? null
                : List.of(Map.of("fieldName", Arrays.asList(fields.split(",")), "value", List.of(text)));
        SearchEnterEvent e = new SearchEnterEvent(c, text, searchFields);
        List<SearchEnterListener> listeners = new ArrayList<>(c.listeners(SearchEnterListener.class));
        if (listeners.isEmpty()) {
            plugins.stream().filter(p -> p instanceof SearchEnterListener).forEach(p -> listeners.add((SearchEnterListener) p));
        }
        listeners.forEach(l -> l.search(e));
    }

    /** The user sets the filter panel's values (field key to value) and searches; the lists load again. */
    public void filter(String containerKey, Map<String, Object> values) {
        print("filter " + containerKey + ": " + values);
        Control c = controls.get(containerKey);
        SearchClickEvent e = new SearchClickEvent(c, values);
        c.listeners(SearchClickListener.class).forEach(l -> l.search(e));
        loadLists();
    }

    /** The user exports an entry's grid: afterExportEntry on the export plug-ins; returns the file name they leave. */
    public String exportEntry(String entryKey) {
        AfterExportEntryEvent e = new AfterExportEntryEvent(control(entryKey),
                (def.caption == null ? def.number : def.caption) + "_" + entryKey);
        java.util.stream.Stream.concat(plugins.stream(), otherPlugins.stream()).filter(p -> p instanceof IExportEntryPlugin).forEach(p -> ((IExportEntryPlugin) p).afterExportEntry(e));
        print("export " + entryKey + ": " + e.getFileName());
        return e.getFileName();
    }

    /** The user clicks a tree node (it gets the focus). */
    public void treeClick(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        tree.getTreeState().getSelectedNodeId().clear();
        tree.getTreeState().getSelectedNodeId().add(nodeId);
        print("tree " + treeKey + " click " + nodeId);
        TreeNodeEvent e = new TreeNodeEvent(tree, nodeId);
        tree.listeners(TreeNodeClickListener.class).forEach(l -> l.treeNodeClick(e));
    }

    // ------------------------------------------------------------------ readers

    /** Notifications in order, as "tip: text", "error: text", "success: text", "message: text". */
    public List<String> notices() {
        return notices;
    }

    /** The text of the open confirm box, or null. */
    public String confirm() {
        return confirm;
    }

    /** Every form shown from this view (opened as a child or only recorded), in order. */
    public List<FormShowParameter> shown() {
        return shown;
    }

    /** The open child views. */
    public List<FormView> children() {
        return children;
    }

    /** The last open child view of this form id, or null. */
    public FormView child(String formId) {
        FormView found = null;
        for (FormView c : children) {
            found = c.param.getFormId().equals(formId) ? c : found;
        }
        return found;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(state.get("visible:" + key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(state.get("enable:" + key));
    }

    public boolean isEnabled(String key, int row) {
        Object value = state.get("enable:" + key + "#" + row);
        return value == null ? isEnabled(key) : (Boolean) value;
    }

    /** What setMustInput gave, or null. */
    public Boolean isMustInput(String key) {
        return (Boolean) state.get("mustinput:" + key);
    }

    /** The entry rows the grid hides (EntryGrid.hideRows), none when it hides none. */
    @SuppressWarnings("unchecked")
    public List<Integer> hiddenRows(String entryKey) {
        return (List<Integer>) state.getOrDefault("hiddenrows:" + entryKey, List.of());
    }

    @SuppressWarnings("unchecked")
    public List<ComboItem> comboItems(String key) {
        return (List<ComboItem>) state.get("combo:" + key);
    }

    @SuppressWarnings("unchecked")
    public List<CellStyle> cellStyles(String key) {
        return (List<CellStyle>) state.get("cellstyle:" + key);
    }

    /** The urls given to download, in order. */
    public List<String> downloads() {
        return downloads;
    }

    /** The keys given to updateView in order ("key#row" for a row). */
    public List<String> updates() {
        return updates;
    }

    /** The last operation that started (its option holds the variables the plug-ins set). */
    public FormOperate lastOperate() {
        return lastOperate;
    }

    /** Every operation that started, in order. */
    public List<FormOperate> operates() {
        return operates;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The page cache of a view. */
    private static final class PageCache implements IPageCache {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public void putBigObject(String key, String value) {
            put(key, value);
        }

        @Override
        public String getBigObject(String key) {
            return get(key);
        }
    }
}
