// Stand-in for the host platform's listener collection: a java.lang.reflect.Proxy of the listener interface that calls every added listener.
package com.garnolor.dqc.commons.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds listeners of one interface. A call on {@link #getProxy()} is passed to each listener in the
 * order they were added; the first exception a listener throws stops the dispatch and reaches the caller.
 */
public class ListenerCollection<T> {

    private final Class<T> listenerInterface;
    private final List<T> listeners = new CopyOnWriteArrayList<T>();
    private final T proxy;

    public ListenerCollection(Class<T> listenerInterface) {
        this.listenerInterface = listenerInterface;
        this.proxy = listenerInterface.cast(Proxy.newProxyInstance(listenerInterface.getClassLoader(),
                new Class<?>[] {listenerInterface}, new Dispatcher()));
    }

    public void addListener(T listener) {
        listeners.add(listener);
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }

    /** The object that forwards each call of the listener interface to all listeners. */
    public T getProxy() {
        return proxy;
    }

    private class Dispatcher implements InvocationHandler {
        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                String name = method.getName();
                if ("equals".equals(name)) {
                    return self == args[0];
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(self);
                }
                return "ListenerCollection proxy of " + listenerInterface.getName();
            }
            for (T listener : listeners) {
                try {
                    method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            // Listener interfaces declare void methods; there is no single result to give back.
            return null;
        }
    }
}
