/*
 * Works the same way as the item-level base, but its create casts to ActionRun. Spring fills
 * beanFactory and beanName through the aware callbacks before use, and autowires jobRunnerService.
 * Each create call for a prototype-scoped step returns a new step instance.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunnerService;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the strategies that build the action-level steps of a site recovery action. It knows its own bean
 * name, so a strategy can register the container's instance of itself, and it creates the steps
 * (prototype beans) by name.
 */
public abstract class AbstractSiteRecoveryActionRunStrategy implements SiteRecoveryActionRunStrategy, BeanFactoryAware, BeanNameAware {

    /**
     * Available to subclasses; the base class itself does not call it.
     */
    @Autowired
    protected JobRunnerService jobRunnerService;

    protected BeanFactory beanFactory;

    protected String beanName;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    /**
     * getBean throws when no bean has that name. The cast throws ClassCastException when the bean
     * is not an ActionRun.
     */
    protected ActionRun create(String stepBeanName) {
        return (ActionRun) beanFactory.getBean(stepBeanName);
    }
}
