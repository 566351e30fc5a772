/*
 * Stand-in for the host platform: a selected bill, or one entry row of it, to push.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    private final Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this(primaryKeyValue, null);
    }

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }
}
