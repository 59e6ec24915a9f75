// Stand-in for the kd.bos platform: string checks.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
