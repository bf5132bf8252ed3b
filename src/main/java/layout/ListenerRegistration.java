/*
 * Keeps a reflected remove method with its receiver and consumer, so a listener can be
 * unregistered later. remove invokes the method on the receiver with the consumer and lets
 * reflection failures reach the caller.
 */
package layout;

import java.lang.reflect.Method;

public class ListenerRegistration {
    private final Method removeMethod;
    private final Object receiver;
    private final Object consumer;

    public ListenerRegistration(Method removeMethod, Object receiver, Object consumer) {
        this.removeMethod = removeMethod;
        this.receiver = receiver;
        this.consumer = consumer;
    }

    public void remove() throws ReflectiveOperationException {
        removeMethod.invoke(receiver, consumer);
    }
}
