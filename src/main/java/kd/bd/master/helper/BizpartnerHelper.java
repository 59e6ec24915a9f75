package kd.bd.master.helper;

/**
 * 业务伙伴
 */
public class BizpartnerHelper {

    /**
     * 是否启用业务伙伴
     */
    public static boolean isEnablepartner() {
        throw new UnsupportedOperationException();
    }
}
