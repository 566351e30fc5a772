/*
 * Stand-in for the shared supply-chain library: purchasing system parameters. Serial numbers
 * are enabled by the app-wide parameter "enableserialnumber" of the app "pur" (names of the
 * stand-in's own choice).
 */
package kd.scm.common.util;

public final class PurSysParamUtils {

    private PurSysParamUtils() {
    }

    public static boolean enableSerialNumber() {
        return ParamUtil.getBooleanParam("pur", "enableserialnumber");
    }
}
