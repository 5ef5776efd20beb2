/*
 * Takes an exclusive run lock on the job during the main run and releases it in the post run. run
 * asks LockService for the lock and, when it is granted, stores the LockResult in the
 * JobRunContext as a LockJobState. postRun fetches that state from the same context and unlocks
 * it, so it releases only a lock this action recorded, and run must come first on the same context
 * for any release to happen. A refused lock raises a JobCannotLockEvent and returns a failure that
 * may be retried.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.events.JobCannotLockEvent;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(LockJob.BEAN_NAME)
@Scope("prototype")
public class LockJob extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "LockJob";

    @Autowired
    private LockService lockService;


    /**
     * One owner, built once at class load from a localized message, is shared by every instance of
     * this prototype bean.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create(Lang.get("services.jobrunner.job.action.job.lock"));

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            LockResult lock = lockService.lock(LockRequest.exclusive(
                    job,
                    DEFAULT_LOCK_OWNER,
                    true,
                    LockingConstants.LOCK_REASON.RUN
            ));
            RunJobActionResponse response;
            if (lock.notGranted()) {
                // When the lock is refused, the job's current lock reasons are read back so the
                // event can report what is blocking the run.
                Collection<LockingConstants.LOCK_REASON> lockReasons = lockService.getLockedStatus(job).getLockReasons();
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new JobCannotLockEvent(
                                job,
                                lockReasons
                        )
                );
                // The failure is marked retryable because another holder may release the job
                // later.
                response = RunJobActionResponse.failed(
                        Lang.get("services.jobrunner.job.action.cannot.lock")
                ).setCanRetry(true);
            } else {
                // Recording the result in the context is what lets postRun find and release this
                // exact lock.
                jobRunContext.addActionState(new LockJobState(lock));
                response = RunJobActionResponse.succeeded();
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Any exception becomes a failed response instead of propagating to the caller.
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            LockJobState lockJobState = request.getContext().getActionState(LockJobState.class);
            // The state is null when run did not get the lock, so there is nothing to unlock.
            if (lockJobState != null) {
                lockService.unlock(lockJobState.getLockResult());
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.LOCK_JOB_ACTION_WEIGHT;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.LOCK_JOB_ACTION_WEIGHT;
    }



    /**
     * Holder kept in the run context and looked up by its class, linking the lock taken in run to
     * its release in postRun.
     */
    private static class LockJobState {
        private LockResult lockResult;

        LockJobState(LockResult lockResult) {
            this.lockResult = lockResult;
        }

        public LockResult getLockResult() {
            return lockResult;
        }
    }

}
