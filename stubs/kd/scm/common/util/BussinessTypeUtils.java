/*
 * Stand-in for the shared supply-chain library: business types. Which business type numbers
 * are outsourcing (PmOm) and which are mall purchasing is this stand-in's own choice, set in the
 * two constants below.
 */
package kd.scm.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class BussinessTypeUtils {

    /** Outsourcing (PmOm) business type numbers. */
    public static final List<String> PMOM_TYPES = Arrays.asList("150", "151");

    /** Mall purchasing business type numbers. */
    public static final List<String> MAL_PURCHASING_TYPES = Arrays.asList("160");

    private BussinessTypeUtils() {
    }

    public static boolean isPmOmBussinessType(String number) {
        return number != null && PMOM_TYPES.contains(number);
    }

    public static boolean checkIsPmOmBussinessType(DynamicObject businessType) {
        return businessType != null && isPmOmBussinessType(businessType.getString("number"));
    }

    public static boolean checkIsMalPurchasingBussinessType(DynamicObject businessType) {
        return businessType != null && MAL_PURCHASING_TYPES.contains(businessType.getString("number"));
    }

    /** Whether the type's number starts with the prefix. */
    public static boolean checkBussinessType(DynamicObject businessType, String prefix) {
        return businessType != null && businessType.getString("number") != null
                && businessType.getString("number").startsWith(prefix);
    }
}
