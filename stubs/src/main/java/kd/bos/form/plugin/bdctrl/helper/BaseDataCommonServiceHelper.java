// Stand-in for the kd.bos platform: facts about base data entities for forms.
package kd.bos.form.plugin.bdctrl.helper;

public class BaseDataCommonServiceHelper {

    public static boolean isMaterialInfo(String entityType) { throw new UnsupportedOperationException(); }
}
