/*
 * Stand-in for the host platform: the orgs granted to a user, read from the stored rows of the
 * entity "perm_userorg" (user, org); that name is the stand-in's own choice. Grants are not
 * narrowed by app, form or permission item here.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.MemoryStore;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * viewType is ignored as well, so the orgs are not narrowed to the view asked for, as the
     * platform narrows them.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : MemoryStore.stored("perm_userorg")) {
            if (row.getLong("user") == userId && !orgIds.contains(row.getLong("org"))) {
                orgIds.add(row.getLong("org"));
            }
        }
        return new HasPermOrgResult(orgIds);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, boolean includeDisabled, String appId,
            String entityNum, String permItemId) {
        return getAllPermOrgs(userId, viewType, appId, entityNum, permItemId);
    }
}
