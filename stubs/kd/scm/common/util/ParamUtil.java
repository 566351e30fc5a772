/*
 * Stand-in for the shared supply-chain library: application parameters, read from the stored
 * rows of the entity "scm_appparam" (app, key, org, value); a row without an org holds the
 * app-wide value. The entity name is the stand-in's own choice.
 */
package kd.scm.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;

public final class ParamUtil {

    public static final String ENTITY = "scm_appparam";

    private ParamUtil() {
    }

    /** {orgId: value} for the given orgs that have a value. */
    public static Map<String, String> getParam(String appId, String key, Collection<String> orgIds) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : MemoryStore.stored(ENTITY)) {
            String org = row.getString("org");
            if (appId.equals(row.getString("app")) && key.equals(row.getString("key")) && org != null && orgIds.contains(org)) {
                values.put(org, row.getString("value"));
            }
        }
        return values;
    }

    /** The app-wide value, or null. */
    public static String getParam(String appId, String key) {
        for (DynamicObject row : MemoryStore.stored(ENTITY)) {
            if (appId.equals(row.getString("app")) && key.equals(row.getString("key")) && row.get("org") == null) {
                return row.getString("value");
            }
        }
        return null;
    }

    /** The app-wide value as a boolean; false when it is not set. */
    public static Boolean getBooleanParam(String appId, String key) {
        return MemoryStore.toBoolean(getParam(appId, key));
    }
}
