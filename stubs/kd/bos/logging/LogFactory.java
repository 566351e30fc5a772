/*
 * Stand-in for the host platform: loggers written through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            @Override
            public void info(String message, Object... args) {
                if (logger.isLoggable(Level.INFO)) {
                    String text = message;
                    for (Object arg : args) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    logger.info(text);
                }
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(Throwable throwable) {
                logger.log(Level.SEVERE, throwable.getMessage(), throwable);
            }
        };
    }
}
