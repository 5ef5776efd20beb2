/*
 * Gives each action-level step a shared GenericResolver and the job alerter through Spring field
 * injection. It declares no methods, so every subclass supplies its own ActionRun behaviour.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for the action-level steps of a site recovery action, which run once for the whole action
 * (transporter load, isolated networks, ...).
 */
public abstract class AbstractSiteRecoveryAction implements ActionRun {

    @Autowired
    protected GenericResolver gr;

    /**
     * The qualifier picks the Alerter bean registered as AlerterJobs for all logging and error
     * reports of these steps.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
}
