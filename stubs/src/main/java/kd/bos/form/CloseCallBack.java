// Stand-in for the kd.bos platform: who is called back when a shown form closes.
package kd.bos.form;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private String className;
    private IFormPlugin plugin;
    private final String actionId;

    /** Calls back a new instance of the named ICloseCallBack class. */
    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    /** Calls back the given plug-in. */
    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    @JSONField(serialize = false)
    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
