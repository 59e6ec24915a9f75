// Stand-in for the kd.bos platform: the shared caches.
package kd.bos.cache;

public interface CommonCacheFactory {

    TempFileCache getTempFileCache();

    DistributeSessionlessCache getDistributeSessionlessCache(String region);
}
