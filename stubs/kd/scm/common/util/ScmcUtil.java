/*
 * Stand-in for the shared supply-chain library: receipt settings and the push of purchase order
 * entries to stock bills. The receipt version and the split strategy are the app-wide
 * parameters "receiptversion" and "splitstrategy" of the app "scmc" (names of the stand-in's own
 * choice). pushStockBill pushes through the host's conversion: one target entry per sales-out
 * info map of an order entry, taking its values (keys end in "_" and the order entry id), the
 * link to the sales-out row in the fields that the project reads back for the target, and the
 * bill status given; in the flat form, the keys with no such ending (but "billStatus") are set on
 * each target's header. It saves the targets and answers {"succed": true, "data": target ids}.
 */
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;

public final class ScmcUtil {

    /** Per target entity: the sales-out info key -> the target entry field that links to the sales-out row. */
    private static final Map<String, Map<String, String>> LINK_FIELDS = new HashMap<>();

    private static final List<String> LINK_KEYS = java.util.Arrays.asList("saloutId", "saloutEntryId", "saloutNo");

    static {
        Map<String, String> stock = new HashMap<>();
        stock.put("saloutId", "srcsysbillid");
        stock.put("saloutEntryId", "srcsysbillentryid");
        LINK_FIELDS.put("im_purreceivebill", stock);
        LINK_FIELDS.put("im_purinbill", stock);
        LINK_FIELDS.put("pm_receiptnotice", Collections.singletonMap("saloutEntryId", "soubillentryid"));
        LINK_FIELDS.put("sfc_outreceive", Collections.singletonMap("saloutEntryId", "srmsaloutentryid"));
        Map<String, String> receipt = new HashMap<>();
        receipt.put("saloutId", "saloutid");
        receipt.put("saloutNo", "saloutnum");
        receipt.put("saloutEntryId", "saloutentryid");
        LINK_FIELDS.put("pur_receipt", receipt);
    }

    private ScmcUtil() {
    }

    public static boolean checkReceiptVersion() {
        return ParamUtil.getBooleanParam("scmc", "receiptversion");
    }

    public static String checkSplitStrategy() {
        return ParamUtil.getParam("scmc", "splitstrategy");
    }

    public static void putSplitStrategyMap(Map<String, Object> data) {
        data.put("splitStrategy", checkSplitStrategy());
    }

    /**
     * One flat info map for all entries; its "billStatus" key gives the bill status, and its keys
     * with no order entry ending are header values.
     */
    public static Map<String, Object> pushStockBill(ConvertRuleElement rule, Map<Long, Collection<Long>> pushOrderData,
            Map<String, String> salOutInfoMap) {
        Map<String, List<Map<String, String>>> infos = new HashMap<>();
        pushOrderData.values().forEach(entryIds -> entryIds.forEach(entryId ->
                infos.put(String.valueOf(entryId), Collections.singletonList(salOutInfoMap))));
        Map<String, String> header = new HashMap<>(salOutInfoMap);
        header.remove("billStatus");
        header.keySet().removeIf(key -> infos.keySet().stream().anyMatch(entryId -> key.endsWith("_" + entryId)));
        return push(rule, pushOrderData, infos, salOutInfoMap.get("billStatus"), header);
    }

    /** Info maps per order entry id. */
    public static Map<String, Object> pushStockBill(ConvertRuleElement rule, Map<Long, Collection<Long>> pushOrderData,
            LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, String billStatus) {
        return push(rule, pushOrderData, rowSalOutInfoMap, billStatus, Collections.emptyMap());
    }

    /** As the form above; the last flag does not change the push here. */
    public static Map<String, Object> pushStockBill(ConvertRuleElement rule, Map<Long, Collection<Long>> pushOrderData,
            LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap, String billStatus, boolean isGoodsPurchasing) {
        return push(rule, pushOrderData, rowSalOutInfoMap, billStatus, Collections.emptyMap());
    }

    private static Map<String, Object> push(ConvertRuleElement given, Map<Long, Collection<Long>> pushOrderData,
            Map<String, List<Map<String, String>>> infos, String billStatus, Map<String, String> header) {
        Map<String, Object> result = new HashMap<>();
        ConvertRuleElement rule = ConvertMetaServiceHelper.findRule(given.getNumber(), given.getSourceEntityNumber(),
                given.getTargetEntityNumber());
        if (rule == null) {
            return failure(result, "No conversion rule joins " + given.getSourceEntityNumber() + " to " + given.getTargetEntityNumber() + ".");
        }
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (Map.Entry<Long, Collection<Long>> order : pushOrderData.entrySet()) {
            DynamicObject bill = MemoryStore.find(rule.getSourceEntityNumber(), order.getKey());
            if (bill == null) {
                return failure(result, rule.getSourceEntityNumber() + " " + order.getKey() + " is not stored.");
            }
            Set<Long> storedEntryIds = new LinkedHashSet<>();
            bill.getDynamicObjectCollection(rule.getSourceEntryKey()).forEach(row -> storedEntryIds.add(row.getLong("id")));
            for (Long entryId : order.getValue()) {
                if (!storedEntryIds.contains(entryId)) {
                    return failure(result, "The entry " + entryId + " of " + rule.getSourceEntityNumber() + " " + order.getKey() + " is not stored.");
                }
                selectedRows.add(new ListSelectedRow(order.getKey(), entryId));
            }
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(rule.getSourceEntityNumber());
        pushArgs.setTargetEntityNumber(rule.getTargetEntityNumber());
        pushArgs.setRuleId(rule.getNumber());
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushed = ConvertServiceHelper.push(pushArgs);
        if (!pushed.isSuccess()) {
            return failure(result, pushed.getMessage());
        }
        List<DynamicObject> targets = pushed.loadTargetDataObjects((entities, type) -> { }, null);
        for (DynamicObject target : targets) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(rule.getTargetEntryKey());
            List<DynamicObject> filled = new ArrayList<>();
            for (DynamicObject row : rows) {
                String entryId = row.getString("srcbillentryid");
                for (Map<String, String> info : infos.getOrDefault(entryId, Collections.singletonList(Collections.emptyMap()))) {
                    filled.add(fill(row.copy(), info, entryId, rule.getTargetEntityNumber()));
                }
            }
            rows.clear();
            rows.addAll(filled);
            if (billStatus != null && !billStatus.trim().isEmpty()) {
                target.set("billstatus", billStatus);
            }
            header.forEach(target::set);
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        Set<Long> ids = new LinkedHashSet<>();
        targets.forEach(target -> ids.add(target.getLong("id")));
        result.put("succed", Boolean.TRUE);
        result.put("data", ids);
        return result;
    }

    private static DynamicObject fill(DynamicObject row, Map<String, String> info, String entryId, String targetEntity) {
        String suffix = "_" + entryId;
        Map<String, String> linkFields = LINK_FIELDS.getOrDefault(targetEntity, Collections.emptyMap());
        info.forEach((key, value) -> {
            if (!key.endsWith(suffix)) {
                return;
            }
            String name = key.substring(0, key.length() - suffix.length());
            if (linkFields.containsKey(name)) {
                row.set(linkFields.get(name), value);
            } else if (!LINK_KEYS.contains(name)) {
                Date date = value == null ? null : MemoryStore.toDate(value);
                row.set(name, "qty".equals(name) ? new BigDecimal(value) : date != null ? date : value);
            }
        });
        return row;
    }

    private static Map<String, Object> failure(Map<String, Object> result, String message) {
        result.put("succed", Boolean.FALSE);
        result.put("message", message);
        return result;
    }
}
