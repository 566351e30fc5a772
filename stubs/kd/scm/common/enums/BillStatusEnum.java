/*
 * Stand-in for the shared supply-chain library: the statuses of a bill.
 */
package kd.scm.common.enums;

public enum BillStatusEnum {

    SAVE("A"), SUBMIT("B"), AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
