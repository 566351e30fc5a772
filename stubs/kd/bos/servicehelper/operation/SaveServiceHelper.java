/*
 * Stand-in for the host platform: saves into the in-memory store, giving new ids and bill
 * numbers where they are missing.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.MemoryStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            MemoryStore.save(dataEntity);
        }
        return dataEntities;
    }

    /**
     * Ignores entityName and option and adds no errors; the platform's save operation validates
     * first.
     */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            result.getSuccessPkIds().add(MemoryStore.save(dataEntity));
        }
        return result;
    }
}
