// Stand-in for the kd.bos platform: counts the rows of a list query.
package kd.bos.list.query.impl;

import kd.bos.entity.list.QueryBuilder;

public class CountQuery {

    public static int getCount(QueryBuilder queryBuilder) { throw new UnsupportedOperationException(); }
}
