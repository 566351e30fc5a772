/*
 * Stand-in for the host platform: string checks of the ORM.
 */
package kd.bos.orm.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
