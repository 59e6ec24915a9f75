// Stand-in for the kd.bos platform: texts in the user's language.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) { throw new UnsupportedOperationException(); }

    public static String getKDString(String key, String project, Object... args) { throw new UnsupportedOperationException(); }
}
