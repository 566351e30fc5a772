/*
 * Stand-in for the host platform: the context of the current request; the host (the example, a
 * test) signs the user in.
 */
package kd.bos.context;

public class RequestContext {

    /**
     * All threads share this; the platform's is per thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
