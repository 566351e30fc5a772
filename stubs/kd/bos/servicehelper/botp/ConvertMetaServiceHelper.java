/*
 * Stand-in for the host platform: reads the conversion rules stored as "botp_rule" rows
 * (number, source, target, sourceentry, targetentry).
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.standin.MemoryStore;

public final class ConvertMetaServiceHelper {

    private ConvertMetaServiceHelper() {
    }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject row : MemoryStore.stored(MemoryStore.RULE)) {
            if (sourceEntityNumber.equals(row.getString("source")) && targetEntityNumber.equals(row.getString("target"))) {
                rules.add(toRule(row));
            }
        }
        return rules;
    }

    public static ConvertRuleElement loadRule(String ruleNumber) {
        for (DynamicObject row : MemoryStore.stored(MemoryStore.RULE)) {
            if (ruleNumber.equals(row.getString("number"))) {
                return toRule(row);
            }
        }
        return null;
    }

    /**
     * The rule a push takes: the one numbered, else the first joining the two entities; null
     * where there is none (the stand-in's own member).
     */
    public static ConvertRuleElement findRule(String ruleNumber, String sourceEntityNumber, String targetEntityNumber) {
        if (ruleNumber != null) {
            return loadRule(ruleNumber);
        }
        List<ConvertRuleElement> rules = loadRules(sourceEntityNumber, targetEntityNumber);
        return rules.isEmpty() ? null : rules.get(0);
    }

    private static ConvertRuleElement toRule(DynamicObject row) {
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setNumber(row.getString("number"));
        rule.setSourceEntityNumber(row.getString("source"));
        rule.setTargetEntityNumber(row.getString("target"));
        rule.setSourceEntryKey(row.getString("sourceentry"));
        rule.setTargetEntryKey(row.getString("targetentry"));
        return rule;
    }
}
