/*
 * Fails a job object in a tape recovery to repository when its source object already has a target
 * vid. In that case it raises a job alarm event with the object's name, and the response cannot be
 * retried. Only RECOVERY_VMS_FROM_TAPE jobs for which isRecoveryTapeBackupToRepository is true
 * pass the checks. Any other job throws, is logged, and fails the same way.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex142;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks if target exists before starting a job.
 */
@Component(CheckTargetExisting.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CheckTargetExisting extends AbstractJobObjectTapeAction implements SupportsMainJoRun {

	private boolean run = false;
	public static final String BEAN_NAME = "CheckTargetExisting";

	// supported job types
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS_FROM_TAPE);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		final Job job = request.getContext().getJob();

		try {
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			if (!job.isRecoveryTapeBackupToRepository()) {
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
			}

			// The source object from the context is reattached before its target vid is read.
			SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());

			// A non-null target vid counts as an existing target and blocks the run. A null target
			// vid lets the object succeed.
			if (sourceObject.getTargetVid() != null) {
				alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex142(job, sourceObject, sourceObject.getName()));
				return RunJobObjectActionResponse.failed().setCanRetry(false);
			}
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed().setCanRetry(false);
		}
	}
}
