// Stand-in for the kd.bos platform: the user's language.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        // Always zh_CN in this stub, unlike the platform, which gives the current user's language.
        return zh_CN;
    }
}
