/*
 * Makes Spring proxy every bean that has a RunAsMasterTenant method. The advice switches the
 * thread to the master tenant around each call of such a method and puts the caller's tenant back
 * afterwards. The security context is never touched, unlike runAsSystem in RunAsClosure.
 */
package com.company.product.services.authentication.runas.instrumentation;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.utils.spring.EarlyAdvisingBeanPostProcessor;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.stereotype.Component;

/**
 * Puts the beans that have {@link RunAsMasterTenant} methods behind a class proxy whose advice runs
 * those methods in the master tenant.
 */
@Component
public class RunAsMasterTenantBeanPostProcessor extends EarlyAdvisingBeanPostProcessor {

    private static final long serialVersionUID = 1L;

    public RunAsMasterTenantBeanPostProcessor() {
        MethodInterceptor interceptor = invocation -> {
            // The EvenIfEmpty getter and setter let a caller with no tenant be restored to no
            // tenant; the finally block restores it even when the method throws.
            String previousTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
            try {
                MultitenancyInfoService.setTenantIdentifier(MultitenancyConstants.MASTER_TENANT_UUID);
                return invocation.proceed();
            } finally {
                MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(previousTid);
            }
        };
        // There is no class filter, so only methods carrying the annotation match. The last
        // argument also makes the annotation count when it sits on an overridden method of a
        // superclass or interface.
        this.advisor = new DefaultPointcutAdvisor(new AnnotationMatchingPointcut(null, RunAsMasterTenant.class, true), interceptor);
        // The advisor is placed ahead of advisors the bean already has, so the tenant is switched
        // before they run.
        setBeforeExistingAdvisors(true);
        // A subclass proxy is made, so the bean can still be injected by its class and
        // interface-less beans can be advised.
        setProxyTargetClass(true);
    }
}
