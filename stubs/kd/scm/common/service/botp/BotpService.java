/*
 * Stand-in for the shared supply-chain library: the conversion rules that an external system
 * lists.
 */
package kd.scm.common.service.botp;

import java.util.List;
import java.util.Map;

import kd.scm.common.service.botp.entity.BotpRule;

public interface BotpService {

    List<BotpRule> getRuleList(String srcType, String targetType, Map<String, Object> customParam);
}
