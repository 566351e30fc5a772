/*
 * Stand-in for the shared supply-chain library: JSON reading, through fastjson.
 */
package kd.scm.common.util;

import com.alibaba.fastjson.JSON;

public final class JacksonJsonUtil {

    private JacksonJsonUtil() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
