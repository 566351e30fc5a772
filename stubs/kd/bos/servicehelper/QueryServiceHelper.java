/*
 * Stand-in for the host platform: queries over the in-memory store, one row per innermost entry
 * row that a selected or filtered path passes through; a reference gives its id.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryStore.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return MemoryStore.query(entityName, selectFields, filters, orderBys);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(MemoryStore.query(entityName, selectFields, filters, orderBys));
    }
}
