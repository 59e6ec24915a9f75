// Stand-in for the kd.bos platform: a cache of string sets shared by all sessions.
package kd.bos.cache;

public interface DistributeSessionlessCache {

    String[] getSetValues(String key);

    void addToSet(String key, String[] values, int timeoutSeconds);

    void removeSetValues(String key, String[] values);
}
