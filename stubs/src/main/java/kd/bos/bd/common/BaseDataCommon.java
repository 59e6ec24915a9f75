// Stand-in for the kd.bos platform: base data batch sizes and limits.
package kd.bos.bd.common;

public class BaseDataCommon {

    /** Most matches a tree text search returns. */
    public static final int BATCH_MAX = 1000;

    public static int getAssignBatchSize(boolean newModel) { throw new UnsupportedOperationException(); }

    public static boolean isOpTerminationOverLimit() { throw new UnsupportedOperationException(); }
}
