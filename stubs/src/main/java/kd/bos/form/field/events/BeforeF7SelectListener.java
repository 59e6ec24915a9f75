// Stand-in for the kd.bos platform: listens before an F7 list opens.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent e);
}
