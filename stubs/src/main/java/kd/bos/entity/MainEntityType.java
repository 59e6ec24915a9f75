// Stand-in for the kd.bos platform: the type of a main entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public String getAppId() { throw new UnsupportedOperationException(); }
}
