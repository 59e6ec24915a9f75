// Stand-in for the kd.bos platform: listens for searches in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent e);
}
