// Stand-in for the kd.bos platform: base data use-only switches.
package kd.bos.bd.ctsy.utils;

public class CtsyDBUtils {

    public static boolean ctsyBaseDataUseOnly(String entityType) { throw new UnsupportedOperationException(); }
}
