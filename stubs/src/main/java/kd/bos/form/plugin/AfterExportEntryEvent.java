// Stand-in for the kd.bos platform: the event after an entry was exported to a file.
package kd.bos.form.plugin;

import java.util.EventObject;

public class AfterExportEntryEvent extends EventObject {

    private String fileName;

    public AfterExportEntryEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
