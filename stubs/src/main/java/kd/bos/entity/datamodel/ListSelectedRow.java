// Stand-in for the kd.bos platform: a row selected on a list (with its entry row when an entry row was chosen).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final String number;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String number, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.number = number;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return entryPrimaryKeyValue == null ? String.valueOf(primaryKeyValue) : primaryKeyValue + "/" + entryPrimaryKeyValue;
    }
}
