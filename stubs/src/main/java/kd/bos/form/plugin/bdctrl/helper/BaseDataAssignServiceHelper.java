// Stand-in for the kd.bos platform: shows the outcome of an assignment.
package kd.bos.form.plugin.bdctrl.helper;

import java.util.Map;

import kd.bos.form.IFormView;

public class BaseDataAssignServiceHelper {

    public static void noticeAfterAssignError(Map<Long, Map<Long, String>> result, Map<Long, String> idNumberMap, IFormView view) { throw new UnsupportedOperationException(); }
}
