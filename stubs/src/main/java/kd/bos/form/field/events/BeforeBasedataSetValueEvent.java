// Stand-in for the kd.bos platform: the event before a picked base data value is set.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeBasedataSetValueEvent extends EventObject {

    public BeforeBasedataSetValueEvent(Object source) {
        super(source);
    }
}
