/*
 * Stand-in for the host platform: runs operations on stored bills. "delete" removes the bills
 * and their links, passes over null ids, and reports an id that is not stored, an audited bill
 * (billstatus C) and a bill with downstream links as errors. Any other operation is recorded
 * (readable through getRecorded) and succeeds for the stored ids.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.MemoryStore;

public final class OperationServiceHelper {

    private static final List<String> RECORDED = new ArrayList<>();

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        boolean delete = "delete".equals(operationKey);
        if (!delete) {
            RECORDED.add(operationKey + " " + entityNumber + " " + Arrays.toString(ids));
        }
        for (Object id : ids) {
            DynamicObject bill = id == null ? null : MemoryStore.find(entityNumber, id);
            if (bill == null) {
                if (id != null && delete) {
                    result.addError(entityNumber + " " + id + " is not stored.");
                }
                continue;
            }
            Long pk = bill.getLong("id");
            // An operation other than delete changes no stored bill here, so a submit or audit
            // leaves billstatus as it was, whereas the platform runs the operation itself.
            if (!delete) {
                result.getSuccessPkIds().add(pk);
            } else if ("C".equals(bill.getString("billstatus"))) {
                result.addError(bill.getString("billno") + " is audited and cannot be deleted.");
            } else if (!MemoryStore.targets(entityNumber, pk).isEmpty()) {
                result.addError(bill.getString("billno") + " has downstream bills and cannot be deleted.");
            } else {
                MemoryStore.delete(entityNumber, pk);
                result.getSuccessPkIds().add(pk);
            }
        }
        return result;
    }

    /** The operations other than delete that were run: "key entity [ids]" (the stand-in's own member). */
    public static List<String> getRecorded() {
        return RECORDED;
    }
}
