// Stand-in for the kd.bos platform: the event before an entry batch fill: the entry, field and source row.
package kd.bos.entity.datamodel.events;

public class BeforeBatchFillEntryArgs {
    private final String entryKey;
    private final String fieldKey;
    private final int rowIndex;
    private boolean cancel;

    public BeforeBatchFillEntryArgs(String entryKey, String fieldKey, int rowIndex) {
        this.entryKey = entryKey;
        this.fieldKey = fieldKey;
        this.rowIndex = rowIndex;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /** The row whose value is copied to the rows below it. */
    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
