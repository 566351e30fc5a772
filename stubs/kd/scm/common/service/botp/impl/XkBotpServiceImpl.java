/*
 * Stand-in for the shared supply-chain library: the rules that XK lists, the stored
 * "scm_extbotprule" rows whose system is "xk".
 */
package kd.scm.common.service.botp.impl;

public class XkBotpServiceImpl extends EasBotpServiceImpl {

    public XkBotpServiceImpl() {
        super("xk");
    }
}
