// Stand-in for the kd.bos platform: a data object of an entity type.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String property) { throw new UnsupportedOperationException(); }

    public void set(String property, Object value) { throw new UnsupportedOperationException(); }

    public String getString(String property) { throw new UnsupportedOperationException(); }

    public long getLong(String property) { throw new UnsupportedOperationException(); }

    public boolean getBoolean(String property) { throw new UnsupportedOperationException(); }

    public DynamicObject getDynamicObject(String property) { throw new UnsupportedOperationException(); }

    public DynamicObjectCollection getDynamicObjectCollection(String property) { throw new UnsupportedOperationException(); }

    public Object getPkValue() { throw new UnsupportedOperationException(); }

    public boolean containsProperty(String property) { throw new UnsupportedOperationException(); }
}
