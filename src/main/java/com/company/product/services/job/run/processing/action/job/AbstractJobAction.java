/*
 * Base for job actions: it supplies Spring-injected data access, the job service and two alerters,
 * stores the activity type, and gives a no-op stop and configure plus a post that only logs the
 * received message. Subclasses call the assert helpers to refuse jobs they cannot handle by
 * throwing JobRunnerException.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collection;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractJobAction implements JobAction {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected JobService jobService;

    /**
     * Null until setActivityType is called; getActivityType returns whatever was set last.
     */
    protected EventConstants.ACTIVITY activity;

    @Override
    public void setActivityType(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return activity;
    }

    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) { }

    @Override
    public void post(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
        alerter.l7info(Options.prefixedBy(new Identifiable[]{context.getJob()}), "services.jobrunner.job.action.message.received",
                message, getClass().getSimpleName());
    }

    @Override
    public void configure(Object configuration) { }

    /**
     * Throws when the job's type is not in the given set; an empty set rejects every job, and a
     * null job or set fails with NullPointerException.
     */
    protected void assertSupportedJob(Job job, Set<Job.TYPE> supportedJobType) throws JobRunnerException {
        if (!supportedJobType.contains(job.getType()))
            throw new JobRunnerException(Lang.get("services.jobrunner.job.action.not.supported"));
    }

    /**
     * Rejects only recovery tape backup jobs that do not go to a VM; any job that is not a
     * recovery tape backup passes.
     */
    protected void assertSupportedRecoveryTapeBackupToVmJob(Job job) throws JobRunnerException {
        if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToVm())
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
    }

}
