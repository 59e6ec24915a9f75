// Stand-in for the kd.bos platform: the edit control of a base data field.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeBasedataSetValueListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    public void setMustInput(boolean mustInput) { throw new UnsupportedOperationException(); }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { throw new UnsupportedOperationException(); }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) { throw new UnsupportedOperationException(); }

    public void addBeforeBasedataSetValueListener(BeforeBasedataSetValueListener listener) { throw new UnsupportedOperationException(); }
}
