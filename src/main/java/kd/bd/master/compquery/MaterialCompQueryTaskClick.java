/*
 * Handles a click on the query task notice, using queryTask for the task state and getMainView for
 * the page to notify. A finished task is cleared with setClearTask(true), and the user is told to
 * return to the query page for the results. A running task, or one queryTask does not return, only
 * gets a please-wait tip. Any exception is logged and not rethrown.
 */
package kd.bd.master.compquery;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 物料组件查询的任务 click 类
 */
public class MaterialCompQueryTaskClick extends AbstractTaskClick {

    private static final String SYSTEM_TYPE = "bd-master-formplugin";
    private static final Log log = LogFactory.getLog(MaterialCompQueryTaskClick.class);

    @Override
    public void click(ClickEventArgs e) {
        try {
            TaskInfo taskInfo = this.queryTask();
            IFormView mainView = this.getMainView();
            if (taskInfo != null && taskInfo.isTaskEnd()) {
                e.setClearTask(true);
                if (mainView != null) {
                    mainView.showSuccessNotification(ResManager.loadKDString("查询已完成，请回到查询页面查看结果。",
                            "MaterialCompQueryTaskClick_0", SYSTEM_TYPE, new Object[0]));
                }
            } else if (mainView != null) {
                mainView.showTipNotification(ResManager.loadKDString("查询任务运行中，请稍候。",
                        "MaterialCompQueryTaskClick_1", SYSTEM_TYPE, new Object[0]));
            }
        } catch (Exception ex) {
            log.error("MaterialCompQueryTaskClick.click error", ex);
        }
    }
}
