// Stand-in for the kd.bos platform: the event after a filter search.
package kd.bos.filter;

import java.util.EventObject;

public class SearchClickEvent extends EventObject {

    public SearchClickEvent(Object source) {
        super(source);
    }
}
