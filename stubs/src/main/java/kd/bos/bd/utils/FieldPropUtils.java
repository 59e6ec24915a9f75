// Stand-in for the kd.bos platform: select field lists.
package kd.bos.bd.utils;

public class FieldPropUtils {

    public static String getSelectField(String[] fields) { throw new UnsupportedOperationException(); }
}
