/*
 * Builds proxies of any interface that log each call as one line in calls and keep its raw
 * arguments in arguments. Tests can then assert on the call text and pull objects such as handlers
 * back out. Both are concurrent collections, so calls made on other threads are visible to the
 * test thread.
 */
package com.cynofen.ptp;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An implementation of a handler interface that records each call as "method arg…", for the tests. */
public class Recorder {
    public final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    public final List<Object[]> arguments = new CopyOnWriteArrayList<>();

    public <T> T of(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            arguments.add(args);
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(describe(arg));
            }
            calls.add(call.toString());
            return null;
        }));
    }

    /** Message objects by their getters, others as they print. */
    private static String describe(Object arg) throws Exception {
        // Null, strings and JDK types print as they are. Anything else is shown by those of the
        // listed getters it has, in this fixed order, e.g. { TransactionId=0 OperationCode=4105
        // Parameters=[10] }.
        if (arg == null || arg instanceof String || arg.getClass().getName().startsWith("java")) {
            return String.valueOf(arg);
        }
        StringBuilder s = new StringBuilder("{");
        for (String getter : new String[] {"getTransactionId", "getOperationId", "getEventCode", "getResponseCode",
                "getOperationCode", "getParameters", "getResponseParameters", "getMessage", "getData", "getTotalSize"}) {
            try {
                Object value = arg.getClass().getMethod(getter).invoke(arg);
                s.append(' ').append(getter.substring(3)).append('=')
                        .append(value instanceof int[] ? Arrays.toString((int[]) value) : value);
            } catch (NoSuchMethodException e) {
                // not a member of this message
            }
        }
        return s.append(" }").toString();
    }

    public String next() throws InterruptedException {
        // Waits up to 5 seconds and gives "nothing" instead of null, so a missing call fails as a
        // plain string mismatch.
        String call = calls.poll(5, TimeUnit.SECONDS);
        return call == null ? "nothing" : call;
    }
}
