// Stand-in for the kd.bos platform: JSON text to and from objects.
package kd.bos.ai.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static <T> T decodeFromString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String encodeToString(Object value) {
        return JSON.toJSONString(value);
    }
}
