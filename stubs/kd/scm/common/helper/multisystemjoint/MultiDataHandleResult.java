/*
 * Stand-in for the shared supply-chain library: the reply to a joint call. The message is the
 * reply as JSON (null without a reply), or the error's message where the call failed.
 */
package kd.scm.common.helper.multisystemjoint;

public class MultiDataHandleResult {

    private final boolean success;

    private final String message;

    public MultiDataHandleResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
