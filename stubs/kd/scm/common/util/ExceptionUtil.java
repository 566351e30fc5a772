/*
 * Stand-in for the shared supply-chain library: error texts.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The errors' messages, one a line. */
    public static String getErrorInfoDetails(List<OperateErrorInfo> errors) {
        StringBuilder text = new StringBuilder();
        errors.forEach(error -> text.append(error.getMessage()).append('\n'));
        return text.toString();
    }
}
