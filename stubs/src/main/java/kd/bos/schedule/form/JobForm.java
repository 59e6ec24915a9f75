// Stand-in for the kd.bos platform: starts a background job from a form; here the task runs at once.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.standin.Host;

public class JobForm {

    /**
     * Runs the job's task class with the job's params and the current RequestContext, ends its TaskInfo (data: what
     * the task fed back, as JSON), then calls the job's close callback on the view with returnData {"taskinfo": json}.
     */
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(job.getId());
        Host.dispatched(info, task);
        FormView form = (FormView) view;
        form.print("job " + job.getName() + " (" + job.getTaskClassname() + ") " + job.getParams());
        try {
            AbstractTask runner = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            runner.setTaskInfo(task);
            // An exception from execute reaches the caller of dispatch, and the close callback is
            // then skipped; on the platform the job runs in the background and dispatch returns
            // before the task ends.
            runner.execute(RequestContext.get(), job.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("task " + job.getTaskClassname() + " cannot be created", e);
        } finally {
            task.setTaskEnd(true);
        }
        form.print("job ended: " + task.getData());
        if (info.getCloseCallBack() != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(task));
            form.callBack(info.getCloseCallBack(), returnData);
        }
    }
}
