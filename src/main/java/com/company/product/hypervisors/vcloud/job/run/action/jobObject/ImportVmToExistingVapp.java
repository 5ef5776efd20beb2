/*
 * Places a recovered VM into an existing vCloud vApp for a RECOVERY_VMS job object, then
 * configures it and records it as the job object's target. The VM is identified by a vCenter
 * reference kept in the job-level recovery action state. run validates the job and source item,
 * then hands off to runInternal. runInternal waits for the vApp to be free, imports the VM or
 * recomposes the auto-discovered vApp that holds it, waits for the vCloud task, and then applies
 * networks and metadata. The isSuccess field links the two phases: postRun reads it on the same
 * instance and deletes leftovers only when the main run did not finish.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex135;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex136;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.TaskError;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.TaskResponse;
import com.company.product.libs.vcloud.service.call.WaitForResourcesResponse;
import com.company.product.libs.vcloud.service.call.WaitForTaskResponse;
import com.company.product.libs.vcloud.service.call.composeVApp.RecomposeVAppRequest;
import com.company.product.libs.vcloud.service.call.importVmIntoExistingVApp.ImportVmIntoExistingVAppRequest;
import com.company.product.libs.vcloud.service.exception.VcloudDirectorIoException;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ImportVmToExistingVapp.BEAN_NAME)
@Scope("prototype")
public class ImportVmToExistingVapp extends AbstractVcloudVmImportAction implements SupportsMainJoRun, SupportsPostJoRun {

	public static final String BEAN_NAME = "VcloudImportVmToExistingVapp";
	
	/**
	 * Set to true only as runInternal's last step. It stays false after any failure or stop, or
	 * when run ended before runInternal, and in those cases postRun runs cleanup.
	 */
	private boolean isSuccess = false;

	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = gr.reattach(jobObjectRunContext.getJob());
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			// The source item must be a BackupObject of VM type. A failed cast or assertion is
			// caught below.
			assertSourceTypeIsVm(sourceItem.getSourceType());

			return runInternal(jobObjectRunContext, job, sourceItem, sourceObject);
		} catch (Throwable t) {
			alerter.error(t);
			// Failures before runInternal leave the retry flag unset, while runInternal sets it to
			// false explicitly.
			return RunJobObjectActionResponse.failed(t);
		}
	}

	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		// Declared outside the try so the finally block can close it on every path.
		VcloudService vCloudService = null;
		try {
			// After a successful main run, postRun does nothing and returns succeeded.
			if (!isSuccess) {
				JobObjectRunContext jobObjectRunContext = request.getContext();
				Job job = gr.reattach(jobObjectRunContext.getJob());
				assertSupportedJob(job, SUPPORTED_JOB_TYPE);

				SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
				BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
				assertSourceTypeIsVm(sourceItem.getSourceType());

				JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
				Vapp vApp = (Vapp) InventoryUtils.getExisting(gr, ((JobObject) sourceObject).getTargetVappVid());
				VirtualDatacenter vdc = (VirtualDatacenter) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());

				VirtualCenter vc = gr.reattach(vdc.getVirtualCenter());
				VcloudDiscoveryItem di = gr.reattach(vdc.getDiscoveryItem());

				// The VM reference is looked up by source vid. If it is null, runCleanup skips the
				// leftover-VM and vCenter steps.
				String vmMorRef = jobRunContext.getActionState(VcloudRecoveryActionState.class).getTargetIdentifierMap()
						.get(sourceObject.getSourceVid());
				String recoveredVmName = sourceObject.getTargetName();

				vCloudService = VcloudUtils.createVcloudService(di);
				// Uses the same VDC, target name and reference as runInternal, so it finds the
				// auto-discovered vApp that the main run would have recomposed, if it still
				// exists.
				VAppRecord discoveredVapp = vCloudService.getAutoDiscoveredVappInVdc(vdc.getUuid(), sourceObject.getTargetName(), vmMorRef);
				runCleanup(vCloudService, vc, vdc, vApp, vmMorRef, recoveredVmName, discoveredVapp);
			}
		} catch (Throwable t) {
			// Cleanup errors are only logged, and postRun always returns succeeded, so cleanup
			// never changes the job object's result.
			alerter.error(t);
		} finally {
			if (vCloudService != null) {
				try {
					vCloudService.close();
				} catch (Throwable t1) {
					alerter.error(t1);
				}
			}
		}
		return RunJobObjectActionResponse.succeeded();
	}

	private RunJobObjectActionResponse runInternal(JobObjectRunContext jobObjectRunContext, Job job,
			BackupObject sourceItem, SourceObject sourceObject) {
		VcloudService vCloudService = null;
		try {
			JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
			Vapp vApp = (Vapp) InventoryUtils.getExisting(gr, ((JobObject) sourceObject).getTargetVappVid());
			VirtualDatacenter vdc = (VirtualDatacenter) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
			// The storage profile is resolved from the source object and is passed to both the
			// import request and the recompose request.
			VdcStorageProfile vdcStorageProfile =  (VdcStorageProfile) InventoryUtils.getExisting(gr, VcloudJobUtils.resolveStorageVidBySourceObject(sourceObject));
			VirtualCenter vc = gr.reattach(vdc.getVirtualCenter());
			VcloudDiscoveryItem di = gr.reattach(vdc.getDiscoveryItem());
			// The vCenter reference of the VM restored earlier in the job, keyed by the source
			// object's source vid.
			String vmMorRef = jobRunContext.getActionState(VcloudRecoveryActionState.class).getTargetIdentifierMap()
					.get(sourceObject.getSourceVid());

			VmMetadata vmMetadata = getVmMetadata(job, sourceObject, sourceItem);

			vCloudService = VcloudUtils.createVcloudService(di);
			// Waits until both the target vApp and the VDC are free, and a job stop can end the
			// wait. A timeout raises an EventJoex136 alarm and throws. STOPPED returns a stopped
			// response instead of a failure.
			WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(), vdc.getUuid(), jobObjectRunContext::isStopped);
			if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT) {
				JobTypeDescriptor descriptor = eventRenderingService.describe(getActivityType(), job.getHvType(), null);
				alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex136(job, sourceItem, vApp, descriptor));
				throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", vApp.getName()));
			} else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED) {
				return RunJobObjectActionResponse.stopped();
			}

			TaskResponse vAppTaskResponse = null;
			// If vCloud has already put the VM into a vApp of its own, that vApp is recomposed
			// into the target. Otherwise the VM is imported directly by its vCenter reference.
			VAppRecord discoveredVapp = vCloudService.getAutoDiscoveredVappInVdc(vdc.getUuid(), sourceObject.getTargetName(), vmMorRef);
			if (discoveredVapp == null) {
				ImportVmIntoExistingVAppRequest importRequest = vCloudService.createImportVmIntoVAppRequest(vc.getVcloudUuid(), sourceObject.getTargetName(),
						vmMorRef, vApp.getUuid(), vApp.getName(), vdcStorageProfile.getUuid(), null, true);
				try {
					vAppTaskResponse = vCloudService.importVmIntoExistingVApp(importRequest);
				} catch (VcloudDirectorIoException ex) {
					// The I/O error message is extended with the blocked-entities text for the VM
					// reference, when resolveBlockedEntities returns any.
					String currentMessage = Utils.getDescription(ex);
					String blockedEntitiesMessage = resolveBlockedEntities(vCloudService, vmMorRef);
					if (blockedEntitiesMessage != null) {
						throw new JobRunnerException(currentMessage + blockedEntitiesMessage);
					}
					throw new JobRunnerException(currentMessage);
				}
			} else {
				RecomposeVAppRequest recomposeRequest = vCloudService.createRecomposeVAppRequest(discoveredVapp, vApp.getUuid(),
						vApp.getName(), vdcStorageProfile.getUuid(), null, sourceObject.getTargetName(), true);
				vAppTaskResponse = vCloudService.recomposeVApp(recomposeRequest);
			}

			// A task error raises an EventJoex135 alarm, is logged, and fails the run. A response
			// that is neither an error nor a success is rejected as an unsupported state.
			if (vAppTaskResponse.isError()) {
				raiseAlarm(vAppTaskResponse.getTaskError(), job, sourceItem);
				alerter.error(vAppTaskResponse.getTaskError().getMessage());
				throw new JobRunnerException(vAppTaskResponse.getTaskError().getMessage());
			} else if (!vAppTaskResponse.isSuccess()) {
				throw new FeatureNotSupportedException("unsupported state");
			}

			// Waits for the import or recompose task. A timeout throws, and a job stop returns
			// stopped with isSuccess still false.
			WaitForTaskResponse taskResponse = vCloudService.waitForTask(vAppTaskResponse.getTask(), jobObjectRunContext::isStopped);
			if (taskResponse.getState() == WaitForTaskResponse.STATE.TIMED_OUT) {
				throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.vapp.timeout", vApp.getName()));
			} else if (taskResponse.getState() == WaitForTaskResponse.STATE.STOPPED) {
				return RunJobObjectActionResponse.stopped();
			}
			Task importTask = taskResponse.getTask();
			// Any status other than SUCCESS fails. When the task carries an error, its message is
			// rewritten in place first, so the alarm and the exception show the same text.
			if (!(importTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey()))) {
				if (importTask.getError() != null) {
					String fixErrorMessage = VcloudJobUtils.fixErrorMessage(importTask.getError().getMessage());
					importTask.getError().setMessage(fixErrorMessage);
					raiseAlarm(importTask.getError(), job, sourceItem);
					throw new JobRunnerException(importTask.getError().getMessage());
				} else {
					throw new JobRunnerException(
							Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.vapp", sourceObject.getTargetName(), vApp.getName()));
				}
			}

			// The VM is read again by vApp UUID and vCenter reference because its vCloud id is
			// needed for configuration. A missing VM fails the run.
			VmRecord vmRecord = vCloudService.getVmByVappUuidAndVmMor(vApp.getUuid(), vmMorRef);
			if (vmRecord == null) {
				throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceObject.getTargetName()));
			}
			String vmUuid = VcloudUtils.toMorId(vmRecord.getId());

			List<String> vAppNetworkNames = getVappNetworks(vCloudService, vApp.getUuid());
			// Network configuration gets the names of the networks defined on the target vApp.
			configureVm(jobObjectRunContext, sourceObject, vCloudService, vdc, vApp, vmUuid, vmMetadata, vAppNetworkNames);

			recoverVmMetadata(jobObjectRunContext, sourceObject, vCloudService, vdc, vApp, vmUuid, vmMetadata);
			// Stores the imported VM as the job object's target before success is recorded. If
			// this throws, the catch below reports failure and postRun will clean up.
			analyzeTargetObject(sourceObject, vCloudService, vApp, vmMorRef);
			isSuccess = true;
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Failures here are never retryable. This applies both to exceptions from the steps
			// above and to the JobRunnerExceptions thrown for vCloud errors.
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		} finally {
			if (vCloudService != null) {
				// The service is closed on every return path, including stopped and failed. A
				// close error is only logged and does not change the response.
				try {
					vCloudService.close();
				} catch (Throwable t1) {
					alerter.error(t1);
				}
			}
		}
	}

	/**
	 * Stores the vCloud VM record as a VirtualMachine inventory item under the vApp and sets the
	 * source object's target vid to it. Edit changes are then applied in a write block. Any error,
	 * including its own JobRunnerExceptions, is rethrown wrapped in a JobRunnerException.
	 */
	private VirtualMachine analyzeTargetObject(SourceObject sourceObject, VcloudService vCloudService, Vapp vApp, String vmMorRef)
			throws Exception {
		try {
			VmRecord vmRecord = vCloudService.getVmByVappUuidAndVmMor(vApp.getUuid(), vmMorRef);
			if (vmRecord == null) {
				throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceObject.getTargetName()));
			}

			VirtualMachine targetItem = virtualMachineService.store(vmRecord, vApp);
			if (targetItem != null) {
				targetItem = gr.reattach(targetItem);
				sourceObject.setTargetVid(InventoryTypeService.toVid(targetItem));

				gr.save(sourceObject);
			}
			// If store returned null and no target vid was set earlier, there is nothing to
			// record, so the method fails.
			if (sourceObject.getTargetVid() == null) {
				throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceObject.getTargetName()));
			}

			SourceObject finalJobObject = sourceObject;
			// The write block reattaches the job object itself before applying edit changes and
			// saving it.
			gr.write(() -> {
				SourceObject jo = gr.reattach(finalJobObject);
				jo.applyEditChanges();
				gr.save(jo);
			});
			return targetItem;
		} catch (Throwable t) {
			throw new JobRunnerException(t);
		}
	}

	/**
	 * Runs three independent cleanup steps, each with its own catch, so one failure does not stop
	 * the rest. It deletes the auto-discovered vApp, deletes the VM left in the target vApp, and
	 * destroys the VM on the vCenter side.
	 */
	private void runCleanup(VcloudService vCloudService, VirtualCenter vc, VirtualDatacenter vdc, Vapp vApp, String vmMorRef,
			String recoveredVmName, VAppRecord discoveredVapp) {
		if (vCloudService != null) {
			if(discoveredVapp != null){
				try {
					VAppDetails vAppDetails = vCloudService.getVAppDetails(discoveredVapp);
					if (vAppDetails != null) {
						// A null stop callback means the wait cannot be cut short by a job stop.
						// Only SUCCEEDED leads to deletion, so on any other state the vApp is left
						// in place.
						WaitForResourcesResponse response = vCloudService.waitForResourcesFree(VcloudUtils.toMorId(vAppDetails.getId()), vdc.getUuid(),
								null);
						if (response.getState() == WaitForResourcesResponse.STATE.SUCCEEDED) {
							vCloudService.deleteVapp(VcloudUtils.toMorId(vAppDetails.getId()));
						}
					}
				} catch (Exception ex) {
					alerter.error(ex);
				}
			}

			// Both values must be non-null, although the lookup below uses only the reference.
			if (recoveredVmName != null && vmMorRef != null) {
				try {
					// The leftover VM is found by its vCenter reference in the target vApp, not by
					// its recovered name.
					VmRecord vmRecord = vCloudService.getVmByVappUuidAndVmMor(vApp.getUuid(), vmMorRef);
					if (vmRecord != null) {
						// As with the vApp, the VM is deleted only when the wait for the target
						// vApp and VDC succeeds.
						WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(), vdc.getUuid(), null);
						if (response.getState() == WaitForResourcesResponse.STATE.SUCCEEDED) {
							vCloudService.deleteVm(VcloudUtils.toMorId(vmRecord.getId()));
						}
					}
				} catch (Exception ex) {
					alerter.error(ex);
				}
			}
		}

		// This step does not use the vCloud service, so it runs even when that service is null. It
		// needs only the VM reference and the virtual center.
		if (vmMorRef != null && vc != null) {
			try {
				virtualMachineService.destroyVmOnVcenterSide(vmMorRef, VcloudUtils.toHostInfo(vc));
			} catch (VirtualMachineServiceException ex) {
				alerter.error(ex);
			}
		}

	}
	
	/**
	 * A null task error raises no alarm. Callers still throw their own exception afterwards.
	 */
	private void raiseAlarm(TaskError taskError, Job job, Identifiable sourceItem) {
		if(taskError != null) {
			alerter.alarmError(EventConstants.SOURCE.JOB,  
				new EventJoex135(job, sourceItem, taskError.getMessage(),
						eventRenderingService.describe(getActivityType(), job.getHvType(), null)));
		}
	}
}
