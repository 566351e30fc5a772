/*
 * Stand-in for the host platform: one error of an operation (the class name is the stand-in's
 * own choice: the code only reads getMessage).
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
