/*
 * Stand-in for the shared supply-chain library: saves bills (the trace of the saved data is not
 * kept here).
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class SRMStoreDataTraceHelper {

    private SRMStoreDataTraceHelper() {
    }

    public static void saveStoreData(DynamicObject[] dynamicObjects) {
        SaveServiceHelper.save(dynamicObjects);
    }

    public static void updateStoreData(DynamicObject[] dynamicObjects) {
        SaveServiceHelper.save(dynamicObjects);
    }
}
