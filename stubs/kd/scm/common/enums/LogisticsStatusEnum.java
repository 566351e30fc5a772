/*
 * Stand-in for the shared supply-chain library: the logistics status of a confirmed delivery.
 * Its value "C" is the stand-in's own choice, outside the statuses that the staging list counts
 * as not yet sent.
 */
package kd.scm.common.enums;

public enum LogisticsStatusEnum {

    CONFIRM("C");

    private final String val;

    LogisticsStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
