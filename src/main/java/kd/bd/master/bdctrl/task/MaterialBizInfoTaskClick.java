/*
 * Handles a click on the material assignment task in the client task list. An ended task is
 * cleared, and when its feedback map marks isSucess the operation result form opens modally for
 * its batchId. A running task reopens its progress form on the main view. Other outcomes show a
 * page-closed message, if a main view exists.
 */
package kd.bd.master.bdctrl.task;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 *
 * @description 编码物料大数据量分配实体打开进度条
 */
public class MaterialBizInfoTaskClick extends AbstractTaskClick {

    private static final String SYSTEM_TYPE = "bd-master-formplugin";

    /**
     * An ended task is cleared and shows its result. A running task reopens its progress form, or
     * does nothing when there is no main view to show the page-closed message on.
     */
    @Override
    public void click(ClickEventArgs e) {
        try {
            TaskInfo taskInfo = this.queryTask();
            IFormView parentView = this.getMainView();
            // Marking the event to clear an ended task means the next click will not find it
            // again.
            if (taskInfo.isTaskEnd()) {
                e.setClearTask(true);
                String data = taskInfo.getData();
                if (!StringUtils.isEmpty(data)) {
                    Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                    Boolean isSucess = (Boolean) response.get("isSucess");
                    // Unboxing throws when isSucess is missing, and the catch below then shows the
                    // page-closed message; false shows nothing.
                    if (isSucess) {
                        FormShowParameter parameter = new FormShowParameter();
                        parameter.getOpenStyle().setShowType(ShowType.Modal);
                        parameter.setFormId("bd_showoperationresult");
                        parameter.setCustomParam("batchId",response.get("batchId"));
                        parentView.showForm(parameter);
                    }
                } else {
                    this.show();
                }
            } else {
                if (parentView == null) {
                    this.show();
                } else {
                    this.showProgressForm(parentView);
                }
            }

        } catch (Exception ex) {
            this.show();
        }
    }

    private void show() {
        // With the starting page closed there is no view to show the message on.
        if (this.getMainView() == null) {
            return;
        }
        this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "MaterialBizInfoTaskClick_0", SYSTEM_TYPE, new Object[0]));
    }

    /**
     * Skips when a progress form already exists, so repeated clicks do not stack forms. The modal
     * sch_taskprogress form receives the service app id, the serialized job info and the task id,
     * and reuses the job's close callback, so closing it still reaches that callback.
     */
    private void showProgressForm(IFormView view) {
        if (this.isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!StringUtils.isEmpty(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }

        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        this.getMainView().sendFormAction(view);
        // Records the new form's page id as the progress page for this task.
        this.setProgressPageId(showParameter.getPageId());
    }


}
