// Stand-in for the kd.bos platform: when a job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
