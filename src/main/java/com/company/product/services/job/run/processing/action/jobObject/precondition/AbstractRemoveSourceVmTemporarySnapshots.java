/*
 * Removes temporary snapshots left on a source VM before a backup or replication job object runs,
 * if the settings allow it. run checks the job type, skips when a storage snapshot is in use,
 * requires the source to be a VM, and reads the IctJobObjectState stored in the run context. The
 * service call removes snapshots only when that state's last response flags volatile snapshots,
 * the instance has not run before, and the behavior setting is CLEAN_UP. Subclasses supply the
 * volatile object type and the identifier that the removal call uses. Any Throwable is logged and
 * turned into a failed response that cannot be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.preConditions.JobRunPreConditionsService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Action removes source VM temporary snapshots reported in {@link IctJobObjectState} if settings allow it.
 */
public abstract class AbstractRemoveSourceVmTemporarySnapshots extends AbstractJobObjectAction implements SupportsMainJoRun {

	@Autowired
	protected
	VolatileObjectService volatileObjectService;

	@Autowired
	private JobRunPreConditionsService jobRunPreConditionsService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	// supported job types
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

	/**
	 * Set in the finally block of every run call, including failed and skipped ones, so a second
	 * call on the same instance only logs and never removes snapshots.
	 */
	private boolean runOnce = false;

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// When a storage snapshot is used, the step is skipped before the VM check or the ICT
			// state is needed.
			if (isUsedStorageSnapshot(jobObjectRunContext)) {
				return RunJobObjectActionResponse.skipped();
			}

			SourceObject sourceObject = jobObjectRunContext.getSourceObject();
			assertIsVm(sourceObject.getSourceVid());

			Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

			// This action depends on an earlier ICT action having stored its state in the context;
			// without that state the run fails through the catch below.
			IctJobObjectState ictState = jobObjectRunContext.getActionState(IctJobObjectState.class);
			if (ictState == null) {
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.preconditions.no.ict.state"));
			}

			if (ictState.getLastResponse().hasFlag(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_SNAPSHOTS_PRESENT)) {
				// On a repeated run the snapshots are not removed again; only an info message is
				// logged.
				if (runOnce) {
					alerter.l7info("services.jobrunner.jo.action.preconditions.skip.sp.removal");  //Action already ran once, snapshots are not removed again
				} else {
					// If the setting is absent, the default is the CLEAN_UP name. A stored value
					// that matches no enum constant makes valueOf throw IllegalArgumentException,
					// which the catch turns into a failure that cannot be retried.
					CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR volatileSnapshotsExistBehavior = CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.valueOf(
							settingsService.getStringValue("system.job.temporary.snapshots.exist.behavior", CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP.name())
					);

					if (CommonConstants.SNAPSHOTS_EXIST_BEHAVIOR.CLEAN_UP.equals(volatileSnapshotsExistBehavior)) {
						// Succeeded is returned only on this path, after the service call returns
						// without an exception.
						jobRunPreConditionsService.removeSourceVmTemporarySnapshots(sourceItem, getSnapshotVolatileObjectType(sourceItem), getSourceVolatileObjectIdentifier(sourceItem));
						return RunJobObjectActionResponse.succeeded();
					}
				}
			}

			// Reached when the snapshot flag is missing, the action already ran, or the behavior
			// is not CLEAN_UP.
			return RunJobObjectActionResponse.skipped();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		} finally {
			runOnce = true;
		}
	}

	/**
	 * Get object type for which snapshots should be removed.
	 */
	protected abstract HasTypeId getSnapshotVolatileObjectType(final Identifiable sourceItem);

	/**
	 * Get volatile object identifier of given source item.
	 */
	protected abstract String getSourceVolatileObjectIdentifier(final Identifiable sourceItem);

}
