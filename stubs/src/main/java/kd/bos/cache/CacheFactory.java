// Stand-in for the kd.bos platform: gives the caches.
package kd.bos.cache;

public class CacheFactory {

    public static CommonCacheFactory getCommonCacheFactory() { throw new UnsupportedOperationException(); }
}
