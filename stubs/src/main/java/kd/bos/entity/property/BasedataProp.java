// Stand-in for the kd.bos platform: a base data property (a ref field).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String type, String column) {
        super(name, type, column);
    }
}
