/*
 * Stand-in for the shared supply-chain library: the outcome of a data-handle run. The host
 * sets the reply of each call as JSON into the message before it hands the result to the
 * system's call-back.
 */
package kd.scm.common.helper.scdatahandle;

public class ScDataHandleResult {

    private boolean success = true;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
