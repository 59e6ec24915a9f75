// Stand-in for the kd.bos platform: listens for hyperlink clicks in a grid.
package kd.bos.form.control.events;

import kd.bos.form.events.HyperLinkClickEvent;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
