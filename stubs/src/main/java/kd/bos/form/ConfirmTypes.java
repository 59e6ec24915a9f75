// Stand-in for the kd.bos platform: the kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
