/*
 * Stand-in for the host platform: there is no licence server here. The mode is 0 (standard);
 * only a test's own call may set another mode.
 */
package kd.bos.servicehelper.license;

public final class LicenseServiceHelper {

    private static int modeType;

    private LicenseServiceHelper() {
    }

    public static int getModeType() {
        return modeType;
    }

    /** For tests only. */
    public static void setModeTypeForTest(int mode) {
        modeType = mode;
    }
}
