// Stand-in for the kd.bos platform: the open views of the one session, by page id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Host hook: forgets every view. */
    public static void clear() {
        VIEWS.clear();
    }
}
