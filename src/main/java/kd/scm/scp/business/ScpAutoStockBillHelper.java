/*
 * Reads two per-organisation switches of the app SCP_APP_ID and writes generated receipt numbers
 * back onto sales-out entries. Both verify methods share verifyOrgParam, which turns the org ids
 * into strings, fetches every value in one ParamUtil.getParam call and maps each id back to a
 * Boolean. updateSalOutStockReceiptBillNO stands apart: it loads the sales-out bills that own the
 * given entry ids, sets autorecbillno on the matching entries and saves all of them in one
 * SRMStoreDataTraceHelper call.
 */
package kd.scm.scp.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * 自动生成收货单、收货通知单的参数与收货单号写回
 */
public final class ScpAutoStockBillHelper {

    /**
     * 供应商协同应用
     */
    private static final String SCP_APP_ID = "eae607fb000143ac";

    /**
     * 参数：自动生成收货单
     */
    private static final String AUTO_RECEIPT_BILL = "isautoreceipt";

    /**
     * 参数：自动生成收货通知单
     */
    private static final String AUTO_RECEIPT_NOTICE_BILL = "isautoreceiptnotice";

    private ScpAutoStockBillHelper() {
    }

    /**
     * 各组织是否自动生成收货单
     *
     * @param orgIds 组织id
     * @return {组织id: 是否开启}，未设置参数的组织为 false
     */
    public static Map<Long, Boolean> verifyAutoReceiptBill(Collection<Long> orgIds) {
        return verifyOrgParam(orgIds, AUTO_RECEIPT_BILL);
    }

    /**
     * 各组织是否自动生成收货通知单
     *
     * @param orgIds 组织id
     * @return {组织id: 是否开启}，未设置参数的组织为 false
     */
    public static Map<Long, Boolean> verifyAutoReceiptNoticeBill(Collection<Long> orgIds) {
        return verifyOrgParam(orgIds, AUTO_RECEIPT_NOTICE_BILL);
    }

    private static Map<Long, Boolean> verifyOrgParam(Collection<Long> orgIds, String key) {
        // The ids become strings because the parameter values are keyed by string, and the lookup
        // below uses the same String.valueOf, so id 5 is looked up as "5". Duplicate ids collapse
        // here but still get one result entry.
        Set<String> orgIdStrs = new HashSet<>(orgIds.size());
        orgIds.forEach(orgId -> orgIdStrs.add(String.valueOf(orgId)));
        Map<String, String> values = ParamUtil.getParam(SCP_APP_ID, key, orgIdStrs);
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            String value = values.get(String.valueOf(orgId));
            // Only "1" or "true" in any letter case counts as enabled; a missing value (null), "0"
            // or "yes" all give false, and both equals calls return false on null rather than
            // throwing.
            result.put(orgId, "1".equals(value) || "true".equalsIgnoreCase(value));
        }
        return result;
    }

    /**
     * 把生成的收货单号写回发货单分录
     *
     * @param messageMap {发货单分录id: 收货单号}
     */
    public static void updateSalOutStockReceiptBillNO(Map<String, Object> messageMap) {
        // The map keys go straight into the in-filter, so they must be sales-out entry ids; only
        // id and autorecbillno are loaded, which is all the write-back needs.
        DynamicObject[] bills = BusinessDataServiceHelper.load("scp_saloutstock", "id,materialentry.autorecbillno",
                new QFilter[]{new QFilter("materialentry.id", "in", messageMap.keySet())});
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("materialentry")) {
                // The entry id is read as a string to match the string keys; entries of a loaded
                // bill whose id is not in the map keep their current number.
                Object billNo = messageMap.get(entry.getString("id"));
                if (billNo != null) {
                    entry.set("autorecbillno", String.valueOf(billNo));
                }
            }
        }
        // Saves once, after every entry of every loaded bill has been set.
        SRMStoreDataTraceHelper.saveStoreData(bills);
    }
}
