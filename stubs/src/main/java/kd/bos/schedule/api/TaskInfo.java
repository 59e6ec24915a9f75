// Stand-in for the kd.bos platform: the state of a background task (JSON with SerializationUtils).
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String jobId;
    private boolean taskEnd;
    private int progress;
    /** The JSON text the task gave as its custom data. */
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
