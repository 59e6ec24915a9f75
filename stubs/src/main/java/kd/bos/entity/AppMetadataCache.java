// Stand-in for the kd.bos platform: application metadata.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) { throw new UnsupportedOperationException(); }
}
