// Stand-in for the kd.bos platform: temporary files behind a url.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    String saveAsUrl(String name, InputStream in, int timeoutSeconds);
}
