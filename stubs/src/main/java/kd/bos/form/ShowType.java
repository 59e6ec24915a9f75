// Stand-in for the kd.bos platform: where a shown form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
