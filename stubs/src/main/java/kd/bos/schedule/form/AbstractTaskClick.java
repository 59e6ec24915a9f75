// Stand-in for the kd.bos platform: base of the classes called when the user clicks a job's progress.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() { throw new UnsupportedOperationException(); }

    public IFormView getMainView() { throw new UnsupportedOperationException(); }

    public boolean isExistProgressForm() { throw new UnsupportedOperationException(); }

    public JobFormInfo getJobFormInfo() { throw new UnsupportedOperationException(); }

    public String getTaskId() { throw new UnsupportedOperationException(); }

    public void setProgressPageId(String pageId) { throw new UnsupportedOperationException(); }
}
