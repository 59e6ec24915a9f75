// Stand-in for the kd.bos platform: copies data objects with their entry and link rows.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;

/** Refs are shared with the source; entry and link rows are copied. Clearing the pk gives each copy a new id. */
public class CloneUtils {

    private final boolean clearPrimaryKey;

    /**
     * onlyDbProperty is ignored in this stub, so clone copies every property of the type, unlike
     * the platform CloneUtils, which copies only the properties stored in the database when the
     * flag is true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(DynamicObjectType type, DynamicObject source) {
        DynamicObject copy = new DynamicObject(type);
        for (Object p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            Object value = source.get(prop);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(prop);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row.getDataEntityType(), row));
                }
            } else if ("pk".equals(prop.getType()) && clearPrimaryKey) {
                copy.set(prop, DB.genGlobalLongId());
            } else {
                copy.set(prop, value);
            }
        }
        return copy;
    }
}
