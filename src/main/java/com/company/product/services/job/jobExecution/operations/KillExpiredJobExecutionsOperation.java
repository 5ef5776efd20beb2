/*
 * Deletes job executions older than a configured number of days, one tenant at a time. run() takes
 * a non-blocking lock so that overlapping calls on this instance do not sweep at the same time,
 * then visits each enabled local tenant. For each tenant, a RunAsClosure is passed to
 * runAsSystemNoException with the tenant id; the closure reads the retention setting, computes the
 * cutoff and calls removeOlderThan. removeOlderThan reads the matching ids in one gr.read call and
 * then handles each id in its own gr.write call, removing dependents before the execution. It ends
 * by raising one warning event that lists the ids it processed.
 */
package com.company.product.services.job.jobExecution.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobExecution.JobExecutionDao;
import com.company.product.services.job.jobExecution.events.JobExecutionsRemovedEvent;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public
class KillExpiredJobExecutionsOperation {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private JobExecutionDao jobExecutionDao;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Shared by every call on this instance; tryLock is used on it, so a second caller never waits
     * for the lock.
     */
    private final Lock JOB_HISTORY_CLEANUP_LOCK = new ReentrantLock();

    public void run() {
        // If another thread is already sweeping, this call returns at once without doing any work.
        if (!JOB_HISTORY_CLEANUP_LOCK.tryLock()) {
            return;
        }

        try {
            final Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
            // Each tenant from the enabled list is checked again with isEnabled just before its
            // sweep, and a tenant that fails that check is skipped.
            for (String tid : tenants.keySet())
                if (MultitenancyInfoService.isEnabled(tid))
                    killExpiredJobExecutionsFor(tid);
        } finally {
            // Released in finally, so an exception from one tenant's sweep cannot leave the lock
            // held.
            JOB_HISTORY_CLEANUP_LOCK.unlock();
        }
    }

    private void killExpiredJobExecutionsFor(String tid) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {


                final String daysStr = settingsService.getValue("system.job.executions.store.days");
                // The setting must hold an integer; a missing or non-numeric value makes parseInt
                // throw NumberFormatException.
                final int ttlDays = Integer.parseInt(daysStr);
                // For example, a value of 30 gives a cutoff of exactly 30 days before the current
                // moment.
                final DateTime killAllBefore = new DateTime().minusDays(ttlDays);

                alerter.l7info("services.job.execution.killing.starts", killAllBefore);

                removeOlderThan(killAllBefore);
                return null;
            }

        }.runAsSystemNoException(tid);
    }

    /*
     * Removes executions that are older than the given time.
     */
    public void removeOlderThan(final DateTime killAllBefore) throws JobExecutionServiceException {

        // A one-element array lets the lambda below assign the list, because local variables
        // captured by a lambda must be effectively final.
        final List<Long> toDeleteList[] = new List[1];

        try {
            final List<Long> actuallyDeletedList = new ArrayList<>();

            gr.read(() -> {
                // The ids are taken once, up front, and the loop below works only on this list.
                toDeleteList[0] = jobExecutionDao.getOlderThan(killAllBefore); // read-only
            });

            try {
                final int total = toDeleteList[0].size();

                for (int i = 0; i < total; i++) {

                    final Long id = toDeleteList[0].get(i);
                    final int finalI = i;

                    // Each id is handled in a separate gr.write call rather than in one call for
                    // the whole list.
                    gr.write(() -> { // write

                            /*  The steps and site recovery action executions are removed individually
                                before the job execution itself is removed. */

                        JobExecution je = gr.get(JobExecution.class, id);

                        // An id with no entity left is not removed again, but it is still added to
                        // the reported list below.
                        if (je != null) {
                            alerter.l7info("services.job.execution.removing.execution",
                                    finalI, total, je.getName(), je.getAdded());

                            // Steps and site recovery action executions are removed first, while
                            // the execution they belong to still exists.
                            jobExecutionStepService.removeByJobExecution(je);
                            siteRecoveryActionExecutionService.removeByJobExecution(je);

                            gr.remove(je);
                        }

                        actuallyDeletedList.add(id);
                    });
                }
            } finally {
                // Running in finally means an event is still raised when the loop throws partway,
                // listing only the ids handled so far; it is skipped when none were handled.
                if (!actuallyDeletedList.isEmpty())
                    alerter.eventWarning(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionsRemovedEvent(actuallyDeletedList));
            }

        } catch (Throwable t) {
            // Every Throwable, Errors included, is rethrown wrapped in
            // JobExecutionServiceException.
            throw new JobExecutionServiceException(t);
        }
    }

}
