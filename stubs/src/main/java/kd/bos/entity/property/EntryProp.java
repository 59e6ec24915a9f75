// Stand-in for the kd.bos platform: an entry property; its item type is the row type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name) {
        super(name, "entry", null);
    }
}
