// Stand-in for the kd.bos platform: listens before a list reads its rows.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
