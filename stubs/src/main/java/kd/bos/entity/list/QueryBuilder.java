// Stand-in for the kd.bos platform: the query behind a list.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QueryBuilder {

    public DynamicObjectType getReturnEntityType() { throw new UnsupportedOperationException(); }
}
