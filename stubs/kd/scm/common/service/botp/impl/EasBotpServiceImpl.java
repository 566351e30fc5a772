/*
 * Stand-in for the shared supply-chain library: the rules that EAS lists, read from the stored
 * rows of the entity "scm_extbotprule" (system, srctype, targettype, number, defrule) whose
 * system is "eas"; the entity name is the stand-in's own choice.
 */
package kd.scm.common.service.botp.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;
import kd.scm.common.service.botp.BotpService;
import kd.scm.common.service.botp.entity.BotpRule;

public class EasBotpServiceImpl implements BotpService {

    private final String system;

    public EasBotpServiceImpl() {
        this("eas");
    }

    protected EasBotpServiceImpl(String system) {
        this.system = system;
    }

    @Override
    public List<BotpRule> getRuleList(String srcType, String targetType, Map<String, Object> customParam) {
        List<BotpRule> rules = new ArrayList<>();
        for (DynamicObject row : MemoryStore.stored("scm_extbotprule")) {
            if (system.equals(row.getString("system")) && srcType.equals(row.getString("srctype"))
                    && targetType.equals(row.getString("targettype"))) {
                rules.add(new BotpRule(row.getString("number"), row.getBoolean("defrule")));
            }
        }
        return rules;
    }
}
