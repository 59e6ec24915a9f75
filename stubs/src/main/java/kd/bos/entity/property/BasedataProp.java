// Stand-in for the kd.bos platform: a base data property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {

    @Override
    public String getName() { throw new UnsupportedOperationException(); }

    @Override
    public boolean isDbIgnore() { throw new UnsupportedOperationException(); }

    public LocaleString getDisplayName() { throw new UnsupportedOperationException(); }
}
