// Stand-in for the kd.bos platform: an entity or entry type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.PropertyCollection;

public class DynamicObjectType {

    public IDataEntityProperty getProperty(String name) { throw new UnsupportedOperationException(); }

    public PropertyCollection getProperties() { throw new UnsupportedOperationException(); }
}
