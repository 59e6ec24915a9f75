// Stand-in for the kd.bos platform: the rows about to be imported, and the messages that cancel some of them.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs {
    private final List<Map<String, Object>> sourceDataList;
    private final List<String> cancelMessages = new ArrayList<>();

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void addCancelMessage(int rowIndex, int entryRowIndex, int level, String message) {
        cancelMessages.add(rowIndex + "," + entryRowIndex + ": " + message);
    }

    /** Each message as "row,entryRow: text". */
    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
