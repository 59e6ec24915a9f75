// Stand-in for the kd.bos platform: counts the rows of a list query.
package kd.bos.list.query.impl;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;

public class CountQuery {

    public static int getCount(QueryBuilder queryBuilder) {
        return ORM.create().count(CountQuery.class.getName(), queryBuilder.getEntityName(), queryBuilder.getFilters());
    }
}
