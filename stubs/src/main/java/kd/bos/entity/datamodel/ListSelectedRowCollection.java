// Stand-in for the kd.bos platform: the rows selected on a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Objects;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    /** The entry keys of the rows selected with an entry row. */
    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).filter(Objects::nonNull).toArray();
    }
}
