/*
 * Registers the job run with the transporter service, passing one request description for each
 * source object whose step is marked RUN in the execution step state. The returned load results
 * are stored by vid in the run context as ManageTransporterLoadState. Backup sources whose backup
 * object has child backup uuids are moved after all other sources in the request. The post-run
 * phase unregisters the job run and reports success even when that call fails.
 */
package com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(ManageJobTransporterLoad.BEAN_NAME)
@Scope("prototype")
public class ManageJobTransporterLoad extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

	public final static String BEAN_NAME = "ManageJobTransporterLoad";

	@Autowired
	private GenericResolver gr;

	@Autowired
	private TransporterService transporterService;

	@Autowired
	private JobService jobService;

	/**
	 * Job types accepted by assertSupportedJob in run; postRun applies no such check.
	 */
	private final static Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP,
			Job.TYPE.REPLICATION,
			Job.TYPE.RECOVERY_VMS,
			Job.TYPE.BACKUP_COPY,
			Job.TYPE.FLASH_BOOT,
			Job.TYPE.REPLICA_FAILBACK,
			Job.TYPE.RECOVERY_VMS_FROM_TAPE,
			Job.TYPE.REAL_TIME_REPLICATION,
			Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE,
			Job.TYPE.FILE_LEVEL);

	@Override
	@Transactional(readOnly = true, noRollbackFor = Throwable.class)
	public RunJobActionResponse run(RunJobActionRequest request) {
		try {
			JobRunContext jobRunContext = request.getContext();
			// Reads the step map placed by CreateExecutionSteps, so that state must already be in
			// the context; without it, run fails through the catch below.
			ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);

			Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();
			Job job = gr.reattach(jobRunContext.getJob());
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
			List<RequestDescription> requestDescriptions = new ArrayList<>();

			List<RequestDescription> lastRequestDescriptions = new ArrayList<>();
			// Sources with no step (not resolved when steps were created) or with a SKIP or FAIL
			// run type are removed from the ordered list and get no request.
			for (Iterator<SourceObject> iterator = orderedList.iterator(); iterator.hasNext(); ) {
				SourceObject so = iterator.next();
				ExecutionStepMetadata stepMetadata = jobObjectToStep.get(InventoryTypeService.toVid(so));
				if (stepMetadata != null && stepMetadata.getRunType() == ExecutionStepMetadata.RUN_TYPE.RUN) {
					// Backup objects with child backups are held back in lastRequestDescriptions:
					// for the order A, B, C where B is such a backup, the request order becomes A,
					// C, B.
					if (InventoryTypeService.isBackup(so.getSourceVid())) {
						BackupObject bo = (BackupObject) InventoryUtils.get(gr, so.getSourceVid());
						if (!bo.getChildBackupObjectUuidList().isEmpty()) {
							lastRequestDescriptions.add(new RequestDescription(so.getName(), so.getId()).setVid(InventoryTypeService.toVid(so)));
							continue;
						}
					}
					requestDescriptions.add(new RequestDescription(so.getName(), so.getId()).setVid(InventoryTypeService.toVid(so)));
				} else {
					iterator.remove();
				}
			}

			if (lastRequestDescriptions.size() > 0) {
				requestDescriptions.addAll(lastRequestDescriptions);
			}

			RegisterJobRunRequest registerJobRunRequest = new RegisterJobRunRequest(job, requestDescriptions);
			RegisterJobRunResponse response = transporterService.registerJobRun(registerJobRunRequest);

			// Results are keyed by the vid set on each request description, which is the same
			// toVid key the step map uses; if a vid repeats, its last result is kept.
			Map<String, LoadResult> jobObjectToLoad = new HashMap<>(response.getList().size());
			for (LoadResult lr : response.getList()) {
				jobObjectToLoad.put(lr.getRequestDescription().getVid(), lr);
			}
			jobRunContext.addActionState(new ManageTransporterLoadState(jobObjectToLoad));
			return RunJobActionResponse.succeeded();
		} catch (Throwable t) {
			// Failures are logged and returned as a failed response.
			alerter.error(t);
			return RunJobActionResponse.failed(t);
		}
	}

	@Override
	public int getRunWeight(JobRunContext jobRunContext) {
		return CommonConstants.MANAGE_JOB_TRANSPORTER_LOAD_ACTION_WEIGHT;
	}

	/**
	 * Undoes the registration made in run by unregistering the reattached job.
	 */
	@Override
	public RunJobActionResponse postRun(RunJobActionRequest request) {
		try {
			Job job = gr.reattach(request.getContext().getJob());
			transporterService.unregisterJobRun(job);
			return RunJobActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobActionResponse.succeeded();// don't tracking errors here
		}
	}

	/**
	 * Post-run uses the same weight constant as the main run.
	 */
	@Override
	public int getPostRunWeight(JobRunContext jobRunContext) {
		return CommonConstants.MANAGE_JOB_TRANSPORTER_LOAD_ACTION_WEIGHT;
	}

}
