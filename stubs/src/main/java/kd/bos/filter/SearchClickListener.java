// Stand-in for the kd.bos platform: listens for filter searches.
package kd.bos.filter;

@FunctionalInterface
public interface SearchClickListener {

    void search(SearchClickEvent e);
}
