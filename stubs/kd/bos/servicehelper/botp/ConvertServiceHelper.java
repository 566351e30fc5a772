/*
 * Stand-in for the host platform: pushes source bills into new target bills by a stored rule.
 * Each selected source bill gives one target bill: the header values are copied (not id,
 * billno and billstatus: the target starts saved, status A), and each source entry row, or each
 * selected one, is copied into the target entry with srcbillid and srcbillentryid. Saving a
 * target links it to its source.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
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
import kd.bos.standin.MemoryStore;

public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        ConvertRuleElement rule = ConvertMetaServiceHelper.findRule(args.getRuleId(), source, target);
        if (rule == null) {
            return new ConvertOperationResult(false, "No conversion rule joins " + source + " to " + target + ".", new ArrayList<>());
        }
        Map<Object, Set<Long>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Long> entryIds = selected.computeIfAbsent(row.getPrimaryKeyValue(), key -> new LinkedHashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entryIds.add(Long.valueOf(row.getEntryPrimaryKeyValue().toString()));
            }
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (Map.Entry<Object, Set<Long>> bill : selected.entrySet()) {
            DynamicObject sourceBill = MemoryStore.find(rule.getSourceEntityNumber(), bill.getKey());
            if (sourceBill == null) {
                return new ConvertOperationResult(false, source + " " + bill.getKey() + " is not stored.", new ArrayList<>());
            }
            targets.add(convert(rule, sourceBill, bill.getValue()));
        }
        return new ConvertOperationResult(true, "", targets);
    }

    private static DynamicObject convert(ConvertRuleElement rule, DynamicObject sourceBill, Set<Long> entryIds) {
        DynamicObject targetBill = new DynamicObject(rule.getTargetEntityNumber());
        // Fields are copied by name, not through the rule's field mappings as a platform push
        // does, so a target field named otherwise than its source stays unset.
        for (String name : sourceBill.getPropertyNames()) {
            Object value = sourceBill.get(name);
            if (!(value instanceof DynamicObjectCollection) && !"id".equals(name) && !"billno".equals(name)
                    && !"billstatus".equals(name)) {
                targetBill.set(name, value instanceof DynamicObject ? ((DynamicObject) value).copy() : value);
            }
        }
        targetBill.set("billstatus", "A");
        DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(rule.getTargetEntryKey());
        for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection(rule.getSourceEntryKey())) {
            if (entryIds.isEmpty() || entryIds.contains(sourceRow.getLong("id"))) {
                DynamicObject targetRow = sourceRow.copy();
                targetRow.set("id", null);
                targetRow.set("srcbillid", sourceBill.getLong("id"));
                targetRow.set("srcbillentryid", sourceRow.getLong("id"));
                targetRows.add(targetRow);
            }
        }
        MemoryStore.markPushed(targetBill, rule.getSourceEntityNumber(), sourceBill.getLong("id"));
        return targetBill;
    }
}
