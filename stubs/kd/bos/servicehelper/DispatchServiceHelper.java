/*
 * Stand-in for the host platform: calls services of other applications. A service of this
 * project (the interface kd.<cloud>.<app>.mservice.<service>, its implementation registered for
 * java.util.ServiceLoader) is invoked for real. Any other service belongs to an application that
 * is not here: the call is recorded under the address "cloud.app.service.method" and answered
 * with the reply registered for that address, else null. Calls to external systems (ISC, EAS
 * facades, XK) go the same way through invokeExternal. The example and the tests register the
 * replies and read the calls.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public final class DispatchServiceHelper {

    private static final List<Call> CALLS = new ArrayList<>();

    private static final Map<String, Object> REPLIES = new HashMap<>();

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        Object service = localService("kd." + cloudId + "." + appId + ".mservice." + serviceName);
        if (service == null) {
            return invokeExternal(cloudId + "." + appId + "." + serviceName + "." + methodName, paras);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                try {
                    return method.invoke(service, paras);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(serviceName + " has no method " + methodName);
    }

    private static Object localService(String interfaceName) {
        try {
            Iterator<?> services = ServiceLoader.load(Class.forName(interfaceName)).iterator();
            return services.hasNext() ? services.next() : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Records a call to a system that is not here and answers with its registered reply. */
    public static synchronized Object invokeExternal(String address, Object... args) {
        CALLS.add(new Call(address, args));
        return REPLIES.get(address);
    }

    /** Registers the reply that a call to the address gets (for the example and the tests). */
    public static synchronized void registerReply(String address, Object reply) {
        REPLIES.put(address, reply);
    }

    /** The calls recorded so far (for the example and the tests). */
    public static synchronized List<Call> getCalls() {
        return new ArrayList<>(CALLS);
    }

    /** Forgets the recorded calls and the registered replies. */
    public static synchronized void reset() {
        CALLS.clear();
        REPLIES.clear();
    }

    /** One recorded call: its address and arguments. */
    public static final class Call {

        private final String address;

        private final Object[] args;

        Call(String address, Object[] args) {
            this.address = address;
            this.args = args;
        }

        public String getAddress() {
            return address;
        }

        public Object[] getArgs() {
            return args;
        }

        @Override
        public String toString() {
            return address + java.util.Arrays.deepToString(args);
        }
    }
}
