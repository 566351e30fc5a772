/*
 * Stand-in for the host platform: JSON reading of the login actions, through fastjson.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
