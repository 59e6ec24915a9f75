// Stand-in for the kd.bos platform: the grid of an entry.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listen(HyperLinkClickListener.class, listener);
    }

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        listen(EntryGridSetRowDataListener.class, listener);
    }

    /** The edits of the entry's fields. */
    public List<FieldEdit> getFieldEdits() {
        return view().fieldEdits(getKey());
    }

    /** Hides these rows (indexes) and shows the others; recorded on the view as "hiddenrows". */
    public void hideRows(List<Integer> rows) {
        view().record("hiddenrows", getKey(), rows);
    }
}
