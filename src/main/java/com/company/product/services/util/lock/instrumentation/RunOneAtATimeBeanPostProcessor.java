/*
 * Wraps beans in class-based proxies. For each method carrying RunOneAtATime, the interceptor
 * takes an exclusive lock named after the declaring class and method, runs the call, and releases
 * the lock in a finally block. When the lock is refused, the call either returns null or throws,
 * as the annotation says.
 */
package com.company.product.services.util.lock.instrumentation;

import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.spring.EarlyAdvisingBeanPostProcessor;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Makes the methods marked {@link RunOneAtATime} run one at a time: each call takes an exclusive
 * lock named after the method for as long as it runs.
 */
@Component
public class RunOneAtATimeBeanPostProcessor extends EarlyAdvisingBeanPostProcessor {

    /**
     * The Lazy annotation gives this post-processor a proxy that looks up the LockService on first
     * use, not when the post-processor is created.
     */
    @Autowired
    @Lazy
    private LockService lockService;

    public RunOneAtATimeBeanPostProcessor() {
        this.advisor = new DefaultPointcutAdvisor(
                AnnotationMatchingPointcut.forMethodAnnotation(RunOneAtATime.class), new Interceptor());
        // Class-based proxies also reach annotated methods of beans that implement no interface.
        setProxyTargetClass(true);
        // This advisor is placed before the advisors a bean already has, so the lock is taken
        // outside their advice.
        setBeforeExistingAdvisors(true);
    }

    private class Interceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            Method method = invocation.getMethod();
            RunOneAtATime annotation = method.getAnnotation(RunOneAtATime.class);
            if (annotation == null) {
                return invocation.proceed();
            }
            // Overloads share a name, so every method called run in one class shares a single lock
            // under the class's full name plus .run.
            String name = method.getDeclaringClass().getName() + "." + method.getName();
            LockResult lock = lockService.lock(LockRequest.exclusive("RunOneAtATime:" + name, LockOwner.create(name), annotation.reason()));
            if (lock.notGranted()) {
                if (!annotation.throwException()) {
                    return null;
                }
                LockServiceException e = new LockServiceException(LockUtils.getBlockingActivity(lock));
                // The exception is thrown as is only when the method declares a type it fits, such
                // as LockServiceException or Exception. Otherwise it is wrapped in an unchecked
                // IllegalStateException, so no undeclared checked exception leaves the proxy.
                for (Class<?> declared : method.getExceptionTypes()) {
                    if (declared.isInstance(e)) {
                        throw e;
                    }
                }
                throw new IllegalStateException(e.getMessage(), e);
            }
            try {
                return invocation.proceed();
            } finally {
                lockService.unlock(lock);
            }
        }
    }
}
