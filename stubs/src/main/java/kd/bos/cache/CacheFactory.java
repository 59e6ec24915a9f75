// Stand-in for the kd.bos platform: in-memory caches: sessionless caches with sets that expire, and temp files behind urls.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CacheFactory {
    private static final Common COMMON = new Common();

    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** Host hook: empties every cache (the cache objects handed out stay valid). */
    public static void clear() {
        COMMON.regions.values().forEach(r -> r.sets.clear());
        COMMON.files.clear();
    }

    /** Host hook: the bytes saved behind a temp file url, or null. */
    public static byte[] file(String url) {
        return COMMON.files.get(url);
    }

    private static final class Common implements CommonCacheFactory, TempFileCache {
        private final Map<String, Sessionless> regions = new HashMap<>();
        private final Map<String, byte[]> files = new HashMap<>();

        @Override
        public TempFileCache getTempFileCache() {
            return this;
        }

        @Override
        public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
            return regions.computeIfAbsent(region, r -> new Sessionless());
        }

        /**
         * timeoutSeconds is ignored in this stub, so a saved file stays readable through file(url)
         * until clear() runs, unlike the platform temp file cache, which drops the file once the
         * timeout has passed.
         */
        @Override
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            try {
                String url = "tempfile/" + UUID.randomUUID() + "/" + name;
                files.put(url, in.readAllBytes());
                return url;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Sets of strings; each value expires timeout seconds after it was added. */
    private static final class Sessionless implements DistributeSessionlessCache {
        private final Map<String, Map<String, Long>> sets = new HashMap<>();

        @Override
        public synchronized String[] getSetValues(String key) {
            Map<String, Long> set = sets.get(key);
            if (set == null) {
                return null;
            }
            set.values().removeIf(expiry -> expiry < System.currentTimeMillis());
            return set.keySet().toArray(new String[0]);
        }

        @Override
        public synchronized void addToSet(String key, String[] values, int timeoutSeconds) {
            for (String value : values) {
                sets.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(value,
                        System.currentTimeMillis() + timeoutSeconds * 1000L);
            }
        }

        @Override
        public synchronized void removeSetValues(String key, String[] values) {
            for (String value : values) {
                sets.getOrDefault(key, new HashMap<>()).remove(value);
            }
        }
    }
}
