// Stand-in for the kd.bos platform: the edit of a base data field, with its F7 listeners.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeBasedataSetValueListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void setMustInput(boolean mustInput) {
        view().record("mustinput", getKey(), mustInput);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen(BeforeF7SelectListener.class, listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        listen(AfterF7SelectListener.class, listener);
    }

    public void addBeforeBasedataSetValueListener(BeforeBasedataSetValueListener listener) {
        listen(BeforeBasedataSetValueListener.class, listener);
    }
}
