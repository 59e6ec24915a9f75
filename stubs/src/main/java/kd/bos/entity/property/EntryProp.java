// Stand-in for the kd.bos platform: an entry property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp implements IDataEntityProperty {

    @Override
    public String getName() { throw new UnsupportedOperationException(); }

    @Override
    public boolean isDbIgnore() { throw new UnsupportedOperationException(); }
}
