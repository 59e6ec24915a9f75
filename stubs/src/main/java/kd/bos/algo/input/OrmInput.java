// Stand-in for the kd.bos platform: an entity query as the input of a data set.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {

    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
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
}
