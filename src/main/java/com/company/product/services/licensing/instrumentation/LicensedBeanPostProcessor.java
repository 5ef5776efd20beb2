/*
 * Registers one advisor that matches bean methods carrying Licensed. Each matching method is
 * wrapped in a proxy whose interceptor asks LicensingService for permission and only then lets the
 * method run.
 */
package com.company.product.services.licensing.instrumentation;

import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.spring.EarlyAdvisingBeanPostProcessor;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;

/**
 * Enforces {@link Licensed}: before a marked method runs, the current license is checked through
 * LicensingService.assertCanDo, which throws FeatureNotLicensed when the license does not allow
 * the call.
 */
@Component
public class LicensedBeanPostProcessor extends EarlyAdvisingBeanPostProcessor {

    /**
     * Lazy injection hands over a proxy, so this post processor can exist before LicensingService
     * and its dependencies are built. The real service is looked up at the first license check.
     */
    @Autowired
    @Lazy
    private LicensingService licensingService;

    public LicensedBeanPostProcessor() {
        this.advisor = new DefaultPointcutAdvisor(
                AnnotationMatchingPointcut.forMethodAnnotation(Licensed.class), new Interceptor());
        // Class-based proxies let the advisor apply to beans without interfaces and to beans
        // injected by their class.
        setProxyTargetClass(true);
        // Places this advisor ahead of the advisors already on a proxy, so the license check runs
        // before them.
        setBeforeExistingAdvisors(true);
    }

    private class Interceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            Method method = invocation.getMethod();
            if (invocation.getThis() != null) {
                // Resolves the target class's own method, so an annotation on the implementation
                // is found even when the call came through an interface or superclass method.
                method = AopUtils.getMostSpecificMethod(method, invocation.getThis().getClass());
            }
            Licensed licensed = AnnotatedElementUtils.findMergedAnnotation(method, Licensed.class);
            if (licensed != null) {
                // A refused call throws here, so the target method never runs.
                licensingService.assertCanDo(licensed);
            }
            return invocation.proceed();
        }
    }
}
