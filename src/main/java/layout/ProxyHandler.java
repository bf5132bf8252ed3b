/*
 * Answers calls made on a dynamic proxy. accept translates its first argument through the
 * LayoutCallback and sends the result to the Sink. equals, hashCode and toString use proxy
 * identity, so the proxy behaves consistently in collections and removal lookups, and any other
 * method returns null.
 */
package layout;

import types.Sink;
import windowinfo.LayoutCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ProxyHandler implements InvocationHandler {
    private final Sink producer;
    private final LayoutCallback callback;

    public ProxyHandler(Sink producer, LayoutCallback callback) {
        this.producer = producer;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "accept":
                producer.send(callback.translate(args[0]));
                return null;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            default:
                return null;
        }
    }
}
