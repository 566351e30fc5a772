/*
 * Stand-in for the shared supply-chain library: puts the number of the signed-in user, read
 * from the stored "bos_user" rows (id, number), into an outgoing payload under "usernumber"
 * (both names are the stand-in's own choice).
 */
package kd.scm.common.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;

public final class ApiUtil {

    private ApiUtil() {
    }

    public static void putUserNUmberData(Map<String, Object> param, String entityNumber, DynamicObject[] dynamicObjects) {
        DynamicObject user = MemoryStore.find("bos_user", RequestContext.get().getCurrUserId());
        param.put("usernumber", user == null ? null : user.getString("number"));
    }
}
