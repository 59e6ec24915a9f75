// Stand-in for the kd.bos platform: builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) { throw new UnsupportedOperationException(); }
}
