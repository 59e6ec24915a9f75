// Stand-in for the kd.bos platform: the state of a running or ended job.
package kd.bos.schedule.api;

public class TaskInfo {

    private boolean taskEnd;
    /** The JSON text the task gave as its custom data. */
    private String data;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
