/*
 * Wraps a Hibernate session factory in a JDK dynamic proxy whose calls go to a target factory that
 * can be replaced while the program runs. The static create method builds the proxy around a
 * Handler. The Handler holds the current target and sends every interface call to it. It handles
 * the swap itself, and it answers equals, hashCode and toString by proxy identity. The proxy
 * object stays the same across swaps, so code that holds it sees the new target on its next call.
 */
package com.company.product.utils.hibernate.date;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * A session factory that hands every call on to a target factory that can be swapped while the
 * program runs, e.g. when the database moves from the embedded one to an external server. Beans
 * that hold this factory keep working with the new target.
 * <p>
 * The transaction manager is given the target factory itself (and is switched with it), because
 * sessions bound to a transaction are looked up under the target factory.
 */
public interface DynamicSessionFactory extends SessionFactoryImplementor {

    /**
     * Points all further calls at the given factory.
     */
    void setTargetSessionFactory(SessionFactory targetSessionFactory);

    /**
     * A dynamic session factory that first points at the given factory.
     */
    static DynamicSessionFactory create(SessionFactory targetSessionFactory) {
        // The proxy implements only DynamicSessionFactory, so every SessionFactoryImplementor
        // method, and setTargetSessionFactory, ends up in Handler.invoke.
        return (DynamicSessionFactory) Proxy.newProxyInstance(DynamicSessionFactory.class.getClassLoader(),
                new Class<?>[]{DynamicSessionFactory.class}, new Handler(targetSessionFactory));
    }

    /**
     * Holds the current target for one proxy; each call to create makes its own Handler, so two
     * proxies never share a target.
     */
    final class Handler implements InvocationHandler {

        /**
         * An AtomicReference makes a swap done on one thread visible to calls on other threads; a
         * call that has already read the old target finishes on it.
         */
        private final AtomicReference<SessionFactory> target = new AtomicReference<>();

        private Handler(SessionFactory targetSessionFactory) {
            // A null target is rejected at once, so the forwarding step never meets an empty
            // reference.
            target.set(Objects.requireNonNull(targetSessionFactory, "targetSessionFactory"));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Chooses by method name; the parameter-count checks below let an overload that only
            // shares a name fall through to the target.
            switch (method.getName()) {
                case "setTargetSessionFactory":
                    // The null check runs before set, so a rejected call leaves the previous
                    // target in place.
                    target.set(Objects.requireNonNull((SessionFactory) args[0], "targetSessionFactory"));
                    return null;
                case "equals":
                    if (method.getParameterCount() == 1) {
                        // Equality and hash code follow the proxy, not the target, so the proxy
                        // stays a stable key in hash maps and registries after a swap.
                        return proxy == args[0];
                    }
                    break;
                case "hashCode":
                    if (method.getParameterCount() == 0) {
                        return System.identityHashCode(proxy);
                    }
                    break;
                case "toString":
                    if (method.getParameterCount() == 0) {
                        // Shows the current target, which helps tell which database a log line
                        // refers to.
                        return "DynamicSessionFactory -> " + target.get();
                    }
                    break;
                default:
                    break;
            }
            try {
                // Every other method is called on the current target; the target must implement
                // the interface that declares the method, or Method.invoke throws
                // IllegalArgumentException.
                return method.invoke(target.get(), args);
            } catch (InvocationTargetException e) {
                // Rethrows the target's own exception, such as a HibernateException, instead of
                // the reflection wrapper, so callers see the same exceptions as with a plain
                // factory.
                throw e.getCause();
            }
        }
    }
}
