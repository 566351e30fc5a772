/*
 * Stand-in for the host platform: an error with a code; its message is the code's message with
 * {0}, {1}... replaced by the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    private static String format(String message, Object[] args) {
        String result = message;
        for (int i = 0; result != null && args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
