// Stand-in for the kd.bos platform: a data object of an entity type, its values found by property name without regard to case.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;
import kd.bos.standin.Store;

/**
 * A ref holds a DynamicObject of the referenced type; set() also takes a raw id, and "x_id" reads or sets the id of
 * ref x. A reference that has only its id loads its fields from the store when one is first read. A mulref holds a
 * collection of link rows exposing the referenced object as "fbasedataid"; set() also takes ids or objects.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<DynamicProperty, Object> values = new HashMap<>();
    private boolean unloaded;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            values.put(prop, prop.defaultValue(this));
        }
    }

    /** A reference to the stored object with this id; its other fields load when first read. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put(type.getPrimaryKey(), pk);
        unloaded = type.getAlias() != null;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String property) {
        DynamicProperty p = type.getProperty(property);
        if (p == null) {
            DynamicProperty ref = companion(property);
            DynamicObject value = (DynamicObject) get(ref);
            return value == null ? 0L : value.getPkValue();
        }
        return get(p);
    }

    public Object get(DynamicProperty property) {
        if (unloaded && property != type.getPrimaryKey()) {
            unloaded = false;
            Store.fill(this);
        }
        return values.get(property);
    }

    public void set(String property, Object value) {
        DynamicProperty p = type.getProperty(property);
        set(p == null ? companion(property) : p, value);
    }

    public void set(DynamicProperty p, Object value) {
        if (unloaded) {
            get(p);
        }
        values.put(p, convert(p, value));
    }

    private DynamicProperty companion(String property) {
        String name = property == null ? "" : property.trim();
        DynamicProperty ref = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (ref == null || !ref.isRef()) {
            throw new KDException(type.getName() + " has no property " + property);
        }
        return ref;
    }

    private Object convert(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "pk":
                return v == null ? 0L : toLong(v);
            case "long":
                return v == null ? null : toLong(v);
            case "int":
            case "seq":
                return v == null ? null : (int) toLong(v);
            case "decimal":
                return v == null || v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return toBoolean(v);
            case "entry":
                return v instanceof DynamicObjectCollection ? v : new DynamicObjectCollection(p.getItemType(), this);
            case "mulref":
                return links(p, v);
            default:
                if (p.isRef()) {
                    if (v == null || v instanceof DynamicObject) {
                        return v;
                    }
                    long id = toLong(v);
                    return id == 0 ? null : Store.ref(p.getRefEntity(), id);
                }
                return v instanceof LocaleString ? v.toString() : v;
        }
    }

    private DynamicObjectCollection links(DynamicProperty p, Object v) {
        DynamicObjectType linkType = p.getItemType();
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType() == linkType) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection links = new DynamicObjectCollection(linkType, this);
        Collection<?> items = v instanceof Collection ? (Collection<?>) v
                : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : v == null ? List.of() : List.of(v);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).type == linkType) {
                links.add((DynamicObject) item);
            } else if (item != null) {
                links.addNew().set("fbasedataid", item);
            }
        }
        return links;
    }

    public String getString(String property) {
        Object v = get(property);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String property) {
        Object v = get(property);
        return v == null ? 0L : toLong(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        return toBoolean(get(property));
    }

    public BigDecimal getBigDecimal(String property) {
        Object v = get(property);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) get(property);
    }

    /** The primary key ("id"); 0L while unsaved. A query row without a pk gives its "id" column or null. */
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        if (pk == null) {
            pk = type.getProperty("id");
        }
        return pk == null ? null : values.get(pk);
    }

    public void setPkValue(Object pk) {
        values.put(type.getPrimaryKey(), convert(type.getPrimaryKey(), pk));
    }

    public boolean containsProperty(String property) {
        return type.getProperty(property) != null;
    }

    static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
