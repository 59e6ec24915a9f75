// Stand-in for the kd.bos platform: what a list queries: its entity, fields and filters.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public QueryBuilder(String entityName, String selectFields, QFilter[] filters) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public DynamicObjectType getReturnEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
