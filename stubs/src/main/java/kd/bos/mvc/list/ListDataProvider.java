// Stand-in for the kd.bos platform: reads the rows of a list from the store.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider implements IListDataProvider {
    private QueryBuilder queryBuilder;
    private final QueryResult queryResult = new QueryResult();

    /** Flat rows of the query, from start, at most limit of them (all when limit is below 1). */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = QueryServiceHelper.query(queryBuilder.getEntityName(),
                queryBuilder.getSelectFields(), queryBuilder.getFilters());
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        int from = Math.min(Math.max(start, 0), all.size());
        page.addAll(all.subList(from, limit < 1 ? all.size() : Math.min(all.size(), from + limit)));
        queryResult.setCollection(page);
        queryResult.setDataCount(all.size());
        return page;
    }

    @Override
    public int getRealCount() {
        return CountQuery.getCount(queryBuilder);
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /** Host hook: the query of the list that uses this provider. */
    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
