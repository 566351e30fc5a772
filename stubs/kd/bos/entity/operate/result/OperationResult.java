/*
 * Stand-in for the host platform: the outcome of a save or an operation.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return errors.isEmpty() ? "" : "The operation failed for " + errors.size() + " bill(s).";
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Reports an error (the stand-in's own member). */
    public void addError(String message) {
        errors.add(new OperateErrorInfo(message));
    }
}
