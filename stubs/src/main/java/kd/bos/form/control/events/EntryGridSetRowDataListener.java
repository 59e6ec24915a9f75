// Stand-in for the kd.bos platform: listens for row values sent to an entry grid.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {

    void entryGridSetRowData(EntryGridSetRowDataEvent e);

    void entryGridAfterSetRowData(EntryGridSetRowDataEvent e);
}
