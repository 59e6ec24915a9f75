// Stand-in for the kd.bos platform: a control holding other controls.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    public List<Control> getItems() { throw new UnsupportedOperationException(); }
}
