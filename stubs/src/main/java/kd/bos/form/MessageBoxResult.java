// Stand-in for the kd.bos platform: the answer to a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
