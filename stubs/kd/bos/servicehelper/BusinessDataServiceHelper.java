/*
 * Stand-in for the host platform: loads copies of whole bills from the in-memory store.
 * References are already whole here, so there is nothing to fill in.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** Copies of the whole bills that have a row matching the filters; the fields are not narrowed. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.loadMatching(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pkId : pkIds) {
            DynamicObject bill = MemoryStore.find(type.getName(), pkId);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /**
     * No cache is consulted: every call loads anew from the in-memory store, where the platform
     * reads through its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] bills = load(entityName, selectProperties, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
