// Stand-in for the kd.bos platform: reads the rows of a list.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;

public class ListDataProvider implements IListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) { throw new UnsupportedOperationException(); }

    @Override
    public int getRealCount() { throw new UnsupportedOperationException(); }

    public QueryBuilder getQueryBuilder() { throw new UnsupportedOperationException(); }

    public QueryResult getQueryResult() { throw new UnsupportedOperationException(); }
}
