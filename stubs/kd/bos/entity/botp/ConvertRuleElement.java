/*
 * Stand-in for the host platform: a conversion rule from a source to a target entity, with the
 * names of the source and target entries that it copies rows between.
 */
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private String number;

    private String sourceEntityNumber;

    private String targetEntityNumber;

    private String sourceEntryKey;

    private String targetEntryKey;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public void setSourceEntryKey(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public void setTargetEntryKey(String targetEntryKey) {
        this.targetEntryKey = targetEntryKey;
    }
}
