/*
 * Stand-in for the host platform: a logger; {} in a message is replaced by the arguments.
 */
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void info(String message, Object... args);

    void error(String message);

    void error(Throwable throwable);
}
