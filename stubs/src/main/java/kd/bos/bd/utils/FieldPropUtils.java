// Stand-in for the kd.bos platform: select field lists.
package kd.bos.bd.utils;

public class FieldPropUtils {

    /** The fields as one select list. */
    public static String getSelectField(String[] fields) {
        return String.join(",", fields);
    }
}
