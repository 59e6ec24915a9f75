// Stand-in for the kd.bos platform: base of background tasks; what they feed back goes to their TaskInfo.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** The data becomes the task's data as JSON. */
    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(SerializationUtils.toJsonString(data));
    }

    public void feedbackProgress(int percent) {
        taskInfo.setProgress(percent);
    }

    /** Host hook: the task's state. */
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }
}
