// Stand-in for the kd.bos platform: the language of the current user.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() { throw new UnsupportedOperationException(); }
}
