/*
 * Stand-in for the shared supply-chain library: line types.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class LineTypeUtil {

    private LineTypeUtil() {
    }

    /** Whether the row's line type asks for acceptance. */
    public static boolean isLineTypeacceptance(DynamicObject row) {
        return row.getBoolean("linetype.acceptance");
    }
}
