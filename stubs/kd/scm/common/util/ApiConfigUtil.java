/*
 * Stand-in for the shared supply-chain library: whether an EAS supply-chain configuration
 * exists, read from the app-wide parameter "easscmconfig" of the app "scm" (names of the
 * stand-in's own choice).
 */
package kd.scm.common.util;

public final class ApiConfigUtil {

    private ApiConfigUtil() {
    }

    public static boolean hasEASScmConfig() {
        return ParamUtil.getBooleanParam("scm", "easscmconfig");
    }
}
