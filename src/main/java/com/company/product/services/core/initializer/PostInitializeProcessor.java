/*
 * Listens for context refresh events and, for each singleton bean whose class declares or inherits
 * a method marked with PostInitialize, runs those methods by reflection. Candidate beans are
 * checked by type first, so getBean is called only for beans that have such a method. A set of
 * beans already handled, compared by identity and kept across all events, makes each bean instance
 * run its methods once, even when refresh events repeat or several contexts return the same bean.
 * Methods with parameters are logged and skipped.
 */
package com.company.product.services.core.initializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Runs the {@link PostInitialize} methods of the beans of each Spring context when the context
 * has started, once for each bean. A failing method is logged and the others still run.
 */
@Component
public class PostInitializeProcessor implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOGGER = LogManager.getLogger(PostInitializeProcessor.class);

    /**
     * Compared by identity, not equals, so two distinct beans that are equal each get their run;
     * beans stay referenced here for the life of this processor.
     */
    private final Set<Object> initialized = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        // the beans that exist: abstract (parent) definitions left out
        for (String name : context.getBeanNamesForType(Object.class, false, false)) {
            // The false arguments of the lookup leave out non-singletons and beans that would need
            // eager init to find their type; this check keeps only singletons, so prototype beans
            // are never created just to be initialized.
            if (!context.isSingleton(name)) {
                continue;
            }
            Class<?> type = context.getType(name);
            // getType can be null when the type can't be found without creating the bean;
            // getUserClass looks past a generated subclass to the class on which the annotations
            // are declared.
            if (type == null || !hasPostInitializeMethod(ClassUtils.getUserClass(type))) {
                continue;
            }
            Object bean = context.getBean(name);
            // Claiming the bean under the lock lets only one event handle it if refresh events
            // arrive on several threads; the methods then run outside the lock.
            synchronized (initialized) {
                if (!initialized.add(bean)) {
                    continue;
                }
            }
            runPostInitializeMethods(bean);
        }
    }

    /**
     * getAllDeclaredMethods includes superclass methods, so an annotated method inherited from a
     * base class counts too.
     */
    private static boolean hasPostInitializeMethod(Class<?> type) {
        if (type == null) {
            return false;
        }
        for (Method method : ReflectionUtils.getAllDeclaredMethods(type)) {
            if (method.isAnnotationPresent(PostInitialize.class)) {
                return true;
            }
        }
        return false;
    }

    private static void runPostInitializeMethods(Object bean) {
        // For a proxy, getTargetClass is the class behind it, where the annotations are found;
        // selectInvocableMethod then finds the matching method on the proxy's own class, so the
        // call goes through the proxy.
        Class<?> targetClass = AopUtils.getTargetClass(bean);
        for (Method method : ReflectionUtils.getAllDeclaredMethods(targetClass)) {
            if (!method.isAnnotationPresent(PostInitialize.class)) {
                continue;
            }
            if (method.getParameterCount() != 0) {
                LOGGER.error("@PostInitialize method with parameters is skipped: {}", method);
                continue;
            }
            try {
                Method invocable = AopUtils.selectInvocableMethod(method, bean.getClass());
                ReflectionUtils.makeAccessible(invocable);
                invocable.invoke(bean);
            } catch (InvocationTargetException e) {
                // getTargetException gives the exception the method itself threw, not the
                // reflection wrapper.
                LOGGER.error("@PostInitialize method failed: " + method, e.getTargetException());
            } catch (IllegalAccessException | RuntimeException e) {
                // RuntimeException also covers selectInvocableMethod failing to find a matching
                // method on the proxy class; either way the loop goes on to the next method.
                LOGGER.error("@PostInitialize method could not run: " + method, e);
            }
        }
    }
}
