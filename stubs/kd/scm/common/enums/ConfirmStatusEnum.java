/*
 * Stand-in for the shared supply-chain library: the confirm statuses of a bill.
 */
package kd.scm.common.enums;

public enum ConfirmStatusEnum {

    UNCONFIRM("A"), CONFIRM("B"), REJECT("C");

    private final String val;

    ConfirmStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
