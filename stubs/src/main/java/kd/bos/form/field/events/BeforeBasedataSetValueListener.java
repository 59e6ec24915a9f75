// Stand-in for the kd.bos platform: listens before a picked base data value is set.
package kd.bos.form.field.events;

public interface BeforeBasedataSetValueListener {

    void beforeBasedataSetValue(BeforeBasedataSetValueEvent e);
}
