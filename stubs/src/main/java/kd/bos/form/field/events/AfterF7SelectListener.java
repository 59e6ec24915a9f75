// Stand-in for the kd.bos platform: listens after rows were picked in an F7.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent e);
}
