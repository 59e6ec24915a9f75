// Stand-in for the kd.bos platform: a control of an open form, with the listeners plug-ins add to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.mvc.FormView;

public class Control {
    private String key;
    private FormView view;
    private final Map<Class<?>, Set<Object>> listeners = new HashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Host hook: the view the control belongs to. */
    public IFormView getView() {
        return view;
    }

    public void setView(FormView view) {
        this.view = view;
    }

    protected FormView view() {
        return view;
    }

    protected void listen(Class<?> kind, Object listener) {
        listeners.computeIfAbsent(kind, k -> new LinkedHashSet<>()).add(listener);
    }

    /** Host hook: the listeners of one kind, in the order they were added (each once). */
    @SuppressWarnings("unchecked")
    public <T> List<T> listeners(Class<T> kind) {
        return new ArrayList<>((Set<T>) listeners.getOrDefault(kind, Set.of()));
    }
}
