// Stand-in for the kd.bos platform: copies data objects.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CloneUtils {

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
    }

    public Object clone(DynamicObjectType type, DynamicObject source) { throw new UnsupportedOperationException(); }
}
