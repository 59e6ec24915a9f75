// Stand-in for the kd.bos platform: finds the open views of the session.
package kd.bos.mvc;

import kd.bos.form.IFormView;

public class SessionManager {

    public static SessionManager getCurrent() { throw new UnsupportedOperationException(); }

    public IFormView getViewNoPlugin(String pageId) { throw new UnsupportedOperationException(); }
}
