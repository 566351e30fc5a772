/*
 * Stand-in for the host platform: reads the stored links from source bills to target bills.
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.standin.MemoryStore;

public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Long id : ids) {
            MemoryStore.targets(entityNumber, id).forEach((entity, targetIds) ->
                    targets.computeIfAbsent(entity, key -> new HashSet<>()).addAll(targetIds));
        }
        return targets;
    }
}
