/*
 * A Spring component that keeps the application context Spring hands it and looks beans up by name
 * in it, one caller at a time, since getBean is synchronized on this single instance.
 */
package com.company.product.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Hands out beans of the application context by name to code running on any thread; bean
 * creation is serialized, so prototypes made at the same time by several threads don't meet
 * half-built singletons they depend on.
 */
@Component
public class SpringThreadSafeBeanFactory implements ApplicationContextAware {

    /**
     * Volatile, since Spring sets it on one thread and getBean may read it on others.
     */
    private volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * The named bean, taken as the type the caller names; the bean must be of that type.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getBean(String name) {
        if (applicationContext == null) {
            throw new IllegalStateException("The application context is not set yet, cannot get bean " + name);
        }
        // The cast is unchecked, so a bean of another type fails with a ClassCastException where
        // the caller uses the result, not here.
        return (T) applicationContext.getBean(name);
    }
}
