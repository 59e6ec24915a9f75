// Stand-in for the kd.bos platform: what happens when the user clicks a background task of a job form.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
    private IFormView mainView;
    private JobFormInfo jobFormInfo;
    private TaskInfo taskInfo;
    private String progressPageId;

    /** Host hook: the view that started the job (null when closed), the job and its task. */
    public void init(IFormView mainView, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
        this.taskInfo = taskInfo;
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** True once a progress form was shown for the task. */
    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public String getTaskId() {
        return taskInfo == null ? null : taskInfo.getId();
    }

    public void setProgressPageId(String pageId) {
        this.progressPageId = pageId;
    }
}
