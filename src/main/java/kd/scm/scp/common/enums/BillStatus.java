/*
 * Bill status codes; SAVE stands for the stored value "A".
 */
package kd.scm.scp.common.enums;

/**
 * 单据状态
 */
public enum BillStatus {

    /**
     * 暂存
     */
    SAVE("A");

    private final String val;

    BillStatus(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
