// Stand-in for the kd.bos platform: the data of an open form: one object of the form's entity and its change events.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

/**
 * The values live in a DynamicObject of the form's entity type (which converts ids to refs and mulref rows); a form
 * without fields keeps its values in a plain map. Every change outside beginInit/endInit fires propertyChanged on
 * the view's plug-ins, unless the value stays the same. An entry field read or set without a row uses the entry's
 * current row.
 */
public class FormDataModel extends AbstractFormDataModel {
    private final FormView view;
    private final Meta.Def def;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Object> loose = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    private boolean changed;

    FormDataModel(FormView view, Meta.Def def) {
        this.view = view;
        this.def = def;
        this.type = Store.type(def.number);
    }

    /** Starts a new object of the form's entity, with the field values the file's "defaults" give. */
    void createNew() {
        setData(type == null ? null : new DynamicObject(type));
        com.alibaba.fastjson.JSONObject defaults = def.raw.getJSONObject("defaults");
        if (data != null && defaults != null) {
            defaults.forEach(data::set);
        }
    }

    /** Loads the stored object; false when there is none. */
    boolean load(Object pk) {
        DynamicObject stored = type == null ? null : BusinessDataServiceHelper.loadSingle(pk, def.number);
        if (stored != null) {
            setData(stored);
        }
        return stored != null;
    }

    void setData(DynamicObject object) {
        data = object;
        loose.clear();
        currentRows.clear();
        changed = false;
    }

    /** The entry a field belongs to, or null for a header field. */
    String entryOf(String field) {
        if (def.fields.containsKey(field)) {
            return null;
        }
        for (Map.Entry<String, Meta.Entry> e : def.entries.entrySet()) {
            if (e.getValue().fields.containsKey(field)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The metadata type of a field ("ref:bos_org"), or null. */
    String typeOf(String field) {
        String entry = entryOf(field);
        return entry == null ? def.fields.get(field) : def.entries.get(entry).fields.get(field);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry != null) {
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        return data == null ? loose.get(key) : data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (data == null) {
            changed(new DynamicProperty(key, "text", null), null, row, loose.put(key, value), value);
            return;
        }
        if (target == null) {
            throw new IllegalArgumentException(def.number + ": no row " + row + " for " + key);
        }
        // "x_id" sets the id of ref x; the change is reported on x
        String name = key.endsWith("_id") && !target.containsProperty(key) ? key.substring(0, key.length() - 3) : key;
        Object old = target.get(name);
        target.set(key, value);
        changed(target.getDataEntityType().getProperty(name), target, row, old, target.get(name));
    }

    private void changed(IDataEntityProperty property, DynamicObject target, int row, Object old, Object now) {
        if (same(old, now)) {
            return;
        }
        changed = true;
        if (init == 0) {
            view.propertyChanged(property, new ChangeData(target, row, old, now));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
        }
        return Objects.equals(a, b);
    }

    private static List<Object> ids(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.containsProperty("fbasedataid") ? r.get("fbasedataid_id") : r.getPkValue())
                .collect(Collectors.toList());
    }

    /** The object holding the field: the data, or the row of the field's entry. */
    private DynamicObject target(String key, int row) {
        String field = typeOf(key) == null && key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        String entry = entryOf(field);
        return entry == null ? data : getEntryRowEntity(entry, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data == null ? null : data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** The row the user works on (focus). */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** Adds an empty row at the end and returns its index. */
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        changed = true;
        return rows.size() - 1;
    }

    /** Adds rows until the entry has the row. */
    void ensureRow(String entryKey, int row) {
        while (getEntryEntity(entryKey).size() <= row) {
            createNewEntryRow(entryKey);
        }
    }

    @Override
    public Object batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] indexes = new int[values.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryRowEntity(entryKey, indexes[i]);
            for (int f = 0; f < values.getFields().size(); f++) {
                row.set(values.getFields().get(f), values.getRows().get(i)[f]);
            }
        }
        return indexes;
    }

    /** Removes one row and numbers the rest again. */
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        changed = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }
}
