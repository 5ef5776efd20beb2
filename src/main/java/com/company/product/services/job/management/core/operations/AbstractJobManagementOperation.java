/*
 * Holds the injected services that every job operation subclass reaches through protected fields,
 * so a subclass declares none of its own. Spring sets these fields after construction, so a
 * subclass constructor must not use them.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the operations on jobs: the services they share, and the owner their locks on a job
 * are taken under.
 */
public abstract class AbstractJobManagementOperation {

    /**
     * Shared by every subclass; ManageJobLockingOperation takes both its timed edit locks and the
     * save lock that replaces them under this owner.
     */
    protected static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("services.job.lock.edit");

    /**
     * The qualifier selects the bean named AlerterJobs among the Alerter beans.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected JobSchedulingService jobSchedulingService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
}
