/*
 * Gives job run strategies the wiring they share: the injected JobRunnerService and the jobs
 * Alerter, plus the bean factory and bean name that Spring hands over through the Aware callbacks.
 * create uses the factory to fetch an action bean by name and sets its activity before returning
 * it. It therefore works only after setBeanFactory has run.
 */
package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for job run strategies. It knows its own bean name, so a strategy can register the
 * container's instance of itself, and it creates the job actions (prototype beans) by name.
 */
public abstract class AbstractJobRunStrategy implements JobRunStrategy, BeanFactoryAware, BeanNameAware {

    @Autowired
    protected JobRunnerService jobRunnerService;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    protected BeanFactory beanFactory;

    /**
     * This is the name the container registered this strategy under, available once setBeanName
     * has been called.
     */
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
     * A new instance of the named action, set to report events of the given activity. The caller
     * names the type it takes the action as; the bean must be of that type.
     */
    @SuppressWarnings("unchecked")
    protected <T extends JobAction> T create(EventConstants.ACTIVITY activity, String actionBeanName) {
        // For a prototype-scoped bean, getBean returns a new instance on each call, so the
        // activity set below belongs to this caller alone. The cast is unchecked. A bean that is
        // not a JobAction fails here with a ClassCastException, while a JobAction of the wrong
        // subtype fails only where the caller assigns it.
        T action = (T) beanFactory.getBean(actionBeanName);
        action.setActivityType(activity);
        return action;
    }
}
