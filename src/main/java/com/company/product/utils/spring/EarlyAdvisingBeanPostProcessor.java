/*
 * Applies this post-processor's advisor once per bean. It is applied either to the early reference
 * handed out during a circular reference or, when there was no early reference, after
 * initialization.
 */
package com.company.product.utils.spring;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.beans.factory.config.SmartInstantiationAwareBeanPostProcessor;

/**
 * An advising post-processor that also advises the early reference of a bean in a circular
 * reference, as Spring's auto-proxy creators do: the beans that took the reference before the
 * bean was initialized get the advised proxy, and the initialized bean is not wrapped a second
 * time.
 */
public abstract class EarlyAdvisingBeanPostProcessor extends AbstractBeanFactoryAwareAdvisingPostProcessor
        implements SmartInstantiationAwareBeanPostProcessor {

    private static final long serialVersionUID = 1L;

    /**
     * Names whose early reference was already advised. The set is concurrent because beans may be
     * created on several threads, and each name is removed once its bean is initialized.
     */
    private final Set<String> earlyAdvised = ConcurrentHashMap.newKeySet();

    @Override
    public Object getEarlyBeanReference(Object bean, String beanName) {
        earlyAdvised.add(beanName);
        return super.postProcessAfterInitialization(bean, beanName);
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // Returning the raw bean lets Spring use the already advised early reference in its place,
        // so every holder sees the same proxy and the bean is not wrapped twice.
        if (earlyAdvised.remove(beanName)) {
            return bean;
        }
        return super.postProcessAfterInitialization(bean, beanName);
    }
}
