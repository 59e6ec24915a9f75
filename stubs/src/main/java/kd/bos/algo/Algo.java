// Stand-in for the kd.bos platform: builds data sets from inputs (an OrmInput is an entity query).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.input.OrmInput;
import kd.bos.standin.Store;

public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** The rows of every input, one after another. */
    public DataSet createDataSet(Input[] inputs) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Input input : inputs) {
            OrmInput orm = (OrmInput) input;
            rows.addAll(Store.records(orm.getEntityName(), orm.getSelectFields(), orm.getFilters(), null, 0, -1));
        }
        return new Store.Rows(rows);
    }
}
