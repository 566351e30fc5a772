/*
 * Stand-in for the shared supply-chain library: copies values across a field mapping.
 */
package kd.scm.common.helper.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class SDKTransferHelper {

    private SDKTransferHelper() {
    }

    /** {targetKey: value} for each {targetKey: sourceKey} whose source field the object holds. */
    public static Map<String, String> executeTransfer(DynamicObject object, Map<String, String> mapping) {
        Map<String, String> values = new LinkedHashMap<>();
        mapping.forEach((targetKey, sourceKey) -> {
            if (object.containsProperty(sourceKey)) {
                values.put(targetKey, object.getString(sourceKey));
            }
        });
        return values;
    }
}
