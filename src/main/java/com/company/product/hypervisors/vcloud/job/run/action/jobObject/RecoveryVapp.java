/*
 * Recovers a vApp from a savepoint into a target virtual datacenter as one step of a VM recovery
 * job. run checks the job and source type, then runInternal does the rest in order. It selects the
 * savepoint, parses the saved vApp metadata from JSON and checks that the child VM steps
 * succeeded. It then waits for the datacenter to be free, composes a new vApp with remapped
 * networks, waits for the compose task, and links the new vApp to the source object through
 * inventory. Last, it re-adds metadata and access settings. Failures before the vApp is linked
 * delete the composed vApp. The one VcloudService opened in runInternal is passed to every helper
 * and closed in its finally block.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex135;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex136;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.NetworkConfigSection;
import com.company.product.libs.vcloud.model.ReferenceType;
import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.TaskError;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VappNetworkConfig;
import com.company.product.libs.vcloud.model.VappResponse;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.MethodResponse;
import com.company.product.libs.vcloud.service.call.TaskResponse;
import com.company.product.libs.vcloud.service.call.WaitForResourcesResponse;
import com.company.product.libs.vcloud.service.call.WaitForTaskResponse;
import com.company.product.libs.vcloud.service.call.basic.ControlAccessRequest;
import com.company.product.libs.vcloud.service.call.basic.GetMetadataRequest;
import com.company.product.libs.vcloud.service.call.composeVApp.ComposeVAppRequest;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.events.SelectedSavepointAbsentAlarm;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so each lookup of that bean name yields a new
 * instance.
 */
@Component(value = RecoveryVapp.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RecoveryVapp extends AbstractVcloudJobObjectAction implements SupportsMainJoRun
{
	public static final String BEAN_NAME = "VcloudRecoveryVapp";

	@Autowired
	private VcloudDirectorService vcloudDirectorService;

	@Autowired
	private VappService vappService;

	@Autowired
	private SavepointService savepointService;

	@Autowired
	private JobService jobService;

	@Autowired
	private JobExecutionStepService jobExecutionStepService;

	/**
	 * Only RECOVERY_VMS jobs pass assertSupportedJob in run; any other job type fails there before
	 * any vCloud call is made.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);

	/**
	 * Validates before any remote work: the job type must be in SUPPORTED_JOB_TYPE, and the
	 * inventory item behind the source VID must be a vApp. Any throwable, including from those
	 * checks, is logged and returned as a failed response without touching the retry flag.
	 * Failures inside runInternal are instead marked non-retryable.
	 */
	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request)
	{
		try
		{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = gr.reattach(jobObjectRunContext.getJob());
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
			assertSourceTypeIsVapp(sourceItem.getSourceType());
			return runInternal(jobObjectRunContext, job, sourceItem, sourceObject);
		}
		catch (Throwable t)
		{
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t);
		}
	}

	private RunJobObjectActionResponse runInternal(JobObjectRunContext jobObjectRunContext, Job job, BackupObject sourceItem, SourceObject sourceObject)
	{
		// These three are declared outside the try so the catch can hand them to runCleanup; each
		// stays null until its step is reached, which tells runCleanup whether a vApp may exist.
		VcloudService vCloudService = null;
		VirtualDatacenter vdc = null;
		String recoveredVappUuid = null;
		try
		{
			// The savepoint VID may decode to null, in which case selectSavepoint receives a null
			// ID; if no savepoint is found at all the run fails.
			Pair<String, Long> spInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());
			SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
			if (!spSelectionResult.hasSavepoint())
			{
				throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
			}

			Savepoint sp = spSelectionResult.getSavepoint();
			// When the requested savepoint is absent and the latest one was forced instead, an
			// alarm is raised but recovery carries on with that savepoint.
			if (spSelectionResult.isLatestSavepointForced())
			{
				alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
								   new SelectedSavepointAbsentAlarm(job,
																	sourceObject.getSavepointVid(),
																	sp.getName(),
																	sourceItem,
																	true, eventRenderingService.describe(getActivityType(), job.getHvType())));
			}

			// get original VApp metadata
			VappMetadata vAppMetadata = null;
			// A parse exception and a null parse result end the same way: the bare
			// JobRunnerException thrown on null is caught just below and replaced by the message
			// naming the savepoint UUID.
			try
			{
				vAppMetadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), VappMetadata.class);
				if (vAppMetadata == null)
				{
					throw new JobRunnerException();
				}
			}
			catch (Exception ex)
			{
				throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.vapp.metadata.invalid", sp.getUuid()));
			}

			// The target VDC comes from the source object's target LU VID; its discovery item
			// supplies both the director record and the connection later used to create
			// vCloudService.
			vdc = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
			VcloudDiscoveryItem di = gr.reattach(vdc.getDiscoveryItem());
			VcloudDirector vcloudDirector = vcloudDirectorService.getWithDiscoveryItem(di);

			// safety measure not to start vApp recovery before all child VMs have been recovered
			List<? extends SourceObject> childSoList = jobService.getChildrenFromParentSourceObject(sourceObject);
			// Runs before the service is created and before anything is composed, so a failed
			// child VM stops the run with nothing to clean up.
			assertChildVmsRecovered(jobObjectRunContext, sourceObject, childSoList, vdc);

			vCloudService = VcloudUtils.createVcloudService(di);

			// Waits with no vApp identifier, only the target VDC UUID, while polling the job's
			// stop flag. A timeout raises an EventJoex136 alarm and fails; a stop returns a
			// stopped response, and since nothing has been composed yet no cleanup is needed.
			WaitForResourcesResponse response = vCloudService.waitForResourcesFree(null, vdc.getUuid(), jobObjectRunContext::isStopped);
			if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT)
			{
				JobTypeDescriptor descriptor = eventRenderingService.describe(getActivityType(), job.getHvType(), null);
				alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex136(job, sourceItem, vdc, descriptor));
				throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", vdc.getName()));
			}
			else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED)
			{
				return RunJobObjectActionResponse.stopped();
			}

			ComposeVAppRequest composeVAppRequest = createComposeRequest(sourceObject, vCloudService, vAppMetadata, vdc);
			// A compose error is reported twice: as an alarm when it carries a TaskError, and as
			// the failure message thrown to the catch below.
			MethodResponse<VappResponse> composeVappResponse = vCloudService.composeVApp(composeVAppRequest);
			if (composeVappResponse.isError())
			{
				raiseAlarm(composeVappResponse.getTaskError(), job, sourceItem);
				throw new JobRunnerException(composeVappResponse.getTaskError().getMessage());
			}

			// The UUID is captured before the creation task is checked, so any failure from here
			// on lets runCleanup delete the partially created vApp.
			recoveredVappUuid = VcloudUtils.toMorId(composeVappResponse.getResponse().getId());
			List<Task> taskList = composeVappResponse.getResponse().getTaskList();
			// Only the first task is waited on below; an absent or empty task list is treated as
			// failed creation and alarmed with a fixed reason.
			if (taskList == null || taskList.size() <= 0)
			{
				String reason = Lang.get("vcloud.services.job.execution.jo.action.create.vapp.empty");
				raiseAlarm(reason, job, sourceItem);
				throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.create.vapp.no.task"));
			}

			// wait for the new VApp to be successfully created
			WaitForTaskResponse taskResponse = vCloudService.waitForTask(taskList.get(0), jobObjectRunContext::isStopped);
			if (taskResponse.getState() == WaitForTaskResponse.STATE.TIMED_OUT)
			{
				throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.create.vapp.timeout", sourceObject.getTargetName(), vdc.getName()));
			}
			else if (taskResponse.getState() == WaitForTaskResponse.STATE.STOPPED)
			{
				return RunJobObjectActionResponse.stopped();
			}

			// A finished task must still report the SUCCESS status key; otherwise its error is
			// alarmed and thrown if present, and a generic creation failure is thrown if not.
			Task composeVappTask = taskResponse.getTask();
			if (!composeVappTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey()))
			{
				if (composeVappTask.getError() != null)
				{
					raiseAlarm(composeVappTask.getError(), job, sourceItem);
					throw new JobRunnerException(composeVappTask.getError().getMessage());
				}
				else
				{
					throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.create.vapp", sourceObject.getTargetName(), vdc.getName()));
				}
			}

			// find out the new VApp's identifier
			analyzeTargetObject(recoveredVappUuid, vCloudService, sourceObject, di, vcloudDirector);

			// re-add metadata items
			recoverMetadata(jobObjectRunContext, sourceObject, vCloudService, vdc, recoveredVappUuid, vAppMetadata);

			// set access parameters
			recoverControlAccessParameters(jobObjectRunContext, vCloudService, vdc, recoveredVappUuid, vAppMetadata.getControlAccess());

			// Reached only when analyzeTargetObject did not throw; recoverMetadata and
			// recoverControlAccessParameters catch their own errors, so their failures are logged
			// without failing the run or triggering cleanup.
			return RunJobObjectActionResponse.succeeded();
		}
		catch (Throwable t)
		{
			alerter.error(t);
			// Cleanup runs here, before the finally block closes vCloudService, because deleting
			// the vApp needs the open service. The failure is marked non-retryable.
			runCleanup(vCloudService, vdc, recoveredVappUuid);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
		finally
		{
			// Closed on success, failure and stopped returns alike; a close error is only logged
			// so it cannot replace the response already chosen.
			if (vCloudService != null)
			{
				try
				{
					vCloudService.close();
				}
				catch (Throwable t)
				{
					alerter.error(t);
				}
			}
		}
	}

	/**
	 * Builds the compose request from the saved metadata, rewriting each saved vApp network. A
	 * network with a parent name whose own name is mapped gets the mapped VDC network's full URL
	 * as parent, or no parent if that inventory item is missing. An unmapped bridged network is
	 * dropped; other unmapped networks lose their parent. Any network left without a parent
	 * becomes isolated with IP scopes not inherited, and every kept network has its NAT rules
	 * reset.
	 */
	private ComposeVAppRequest createComposeRequest(SourceObject sourceObject, VcloudService vCloudService, VappMetadata vAppMetadata, VirtualDatacenter vdc)
	{
		// create the network section of the VApp to be constructed
		NetworkConfigSection networkConfigSection = null;
		// Without saved network infos the section stays null and the vApp is composed without a
		// network section.
		if (vAppMetadata.getNetworkInfos() != null)
		{
			networkConfigSection = vCloudService.createNetworkConfigSection(vAppMetadata.getNetworkInfos());
			if (networkConfigSection != null && networkConfigSection.getVappNetworkConfigs() != null)
			{
				Map<String, String> parentTargetNetworkMap = collectParentTargetNetworkMap(sourceObject.getComponentMappings());
				// An explicit iterator is used so unmapped bridged networks can be removed while
				// looping.
				Iterator<VappNetworkConfig> iterator = networkConfigSection.getVappNetworkConfigs().iterator();
				while (iterator.hasNext())
				{
					VappNetworkConfig vAppNetworkConfig = iterator.next();
					if (vAppNetworkConfig.getParentNetworkName() != null)
					{
						// The map is keyed by the vApp network's own name, not its parent's name.
						// E.g. saved bridged networks "lan" and "dmz" with a mapping only for
						// "lan": "lan" is pointed at the mapped VDC network, "dmz" is removed.
						if (parentTargetNetworkMap.containsKey(vAppNetworkConfig.getNetworkName()))
						{
							// set target network as the vApp's new parent network
							String targetNetworkVid = parentTargetNetworkMap.get(vAppNetworkConfig.getNetworkName());
							VdcNetwork vdcNetwork = InventoryUtils.get(gr, targetNetworkVid);
							if (vdcNetwork != null)
							{
								ReferenceType parentNetwork = new ReferenceType();
								parentNetwork.setHref(vCloudService.getFullNetworkUrl(vdcNetwork.getUuid()));
								vAppNetworkConfig.getConfiguration().setParentNetwork(parentNetwork);
							}
							else
							{
								vAppNetworkConfig.getConfiguration().setParentNetwork(null);
							}
						}
						else
						{
							if (vAppNetworkConfig.getFenceMode() != null && vAppNetworkConfig.getFenceMode().equals(VcloudDirectorConstants.NETWORK_FENCE_MODE_BRIDGED))
							{
								// Remove 'Bridged' vApp networks if a parental mapping is not defined
								iterator.remove();
								continue;
							}

							// un-set parent network parameters (the network will be constructed as 'isolated')
							vAppNetworkConfig.getConfiguration().setParentNetwork(null);
						}
					}

					// when the parent network parameter is empty, the network will be created as 'isolated'
					if (vAppNetworkConfig.getConfiguration().getParentNetwork() == null)
					{
						vAppNetworkConfig.getConfiguration().setFenceMode(VcloudDirectorConstants.NETWORK_FENCE_MODE_ISOLATED);
						vAppNetworkConfig.getConfiguration().updateIpScopesInherited(false);
					}

					// reset NAT rules
					vAppNetworkConfig.resetNatRules();
				}

				// If every network was removed, the section is dropped so the request is built
				// with no network section rather than an empty one.
				if (networkConfigSection.getVappNetworkConfigs() == null || networkConfigSection.getVappNetworkConfigs().size() == 0)
				{
					networkConfigSection = null;
				}
			}
		}

		// create the compose request for the recovered VApp
		ComposeVAppRequest composeVAppRequest = vCloudService.createComposeVAppRequest(vdc.getUuid(),
																					   sourceObject.getTargetName(),
																					   vAppMetadata.getDescription(),
																					   vAppMetadata.getDeploymentLeaseInSeconds() != null ? vAppMetadata.getDeploymentLeaseInSeconds().toString() : null,
																					   vAppMetadata.getStorageLeaseInSeconds() != null ? vAppMetadata.getStorageLeaseInSeconds().toString() : null,
																					   networkConfigSection);

		return composeVAppRequest;
	}

	/**
	 * Looks up the new vApp by UUID and stores it through vappService with an
	 * UpdateDiscoveryContext built from the director. It then writes the stored item's VID into
	 * the source object's target VID. It throws when the vApp is not found or no target VID
	 * results. Every throwable is wrapped in a JobRunnerException, so runInternal's catch deletes
	 * the vApp.
	 */
	private void analyzeTargetObject(String recoveredVappUuid,
									 VcloudService vCloudService,
									 SourceObject sourceObject,
									 VcloudDiscoveryItem di,
									 VcloudDirector vcloudDirector) throws JobRunnerException
	{
		try
		{
			VAppRecord vAppRecord = vCloudService.getVappByUuid(recoveredVappUuid);
			if (vAppRecord == null)
			{
				throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.create.vapp.no.vapp", sourceObject.getTargetName()));
			}

			DiscoveryContext context = new UpdateDiscoveryContext(di, vcloudDirector);
			VAppDetails vAppDetails = vCloudService.getVAppDetails(vAppRecord);
			Vapp targetItem = vappService.store(vAppRecord, vAppDetails, context);
			if (targetItem != null)
			{
				targetItem = gr.reattach(targetItem);
				sourceObject.setTargetVid(InventoryTypeService.toVid(targetItem));
				gr.save(sourceObject);
			}

			// This check also passes when store returned null but the source object already held a
			// target VID.
			if (sourceObject.getTargetVid() == null)
			{
				throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.create.vapp.no.vapp", sourceObject.getTargetName()));
			}

			// The lambda needs an effectively final reference, hence the copy.
			SourceObject finalJobObject = sourceObject;
			gr.write(() ->
					 {
						 SourceObject jo = gr.reattach(finalJobObject);
						 jo.applyEditChanges();
						 gr.save(jo);
					 });
		}
		catch (Throwable t)
		{
			throw new JobRunnerException(t);
		}
	}

	/**
	 * Re-adds the saved metadata to the new vApp once it is free, sending nothing when the
	 * metadata map is empty. A timeout, a stop, an error response or an unsuccessful task sets
	 * failureReason, which is only logged. Unexpected states throw FeatureNotSupportedException;
	 * the outer catch turns that into the generic metadata failure message.
	 */
	private void recoverMetadata(JobObjectRunContext jobObjectRunContext, SourceObject sourceObject, VcloudService vCloudService, VirtualDatacenter vdc, String recoveredVappUuid, VappMetadata vAppMetadata)
	{
		try
		{
			Map<String, List<String>> metadataMap = collectMetadata(vAppMetadata);

			if (metadataMap.size() > 0)
			{
				// re-add metadata
				String failureReason = null;
				WaitForResourcesResponse response = vCloudService.waitForResourcesFree(recoveredVappUuid, vdc.getUuid(), jobObjectRunContext::isStopped);
				if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT)
				{
					failureReason = Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", sourceObject.getTargetName());
				}
				else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED)
				{
					// A stop is reported by its state name, e.g. "STOPPED", as the failure reason.
					failureReason = response.getState().name();
				}
				else
				{
					GetMetadataRequest getMetadataRequest = vCloudService.createAddMetadataRequest(VcloudDirectorConstants.DETAIL_VAPP_URL, recoveredVappUuid, metadataMap);
					TaskResponse taskResponse = vCloudService.addMetadata(getMetadataRequest);
					if (taskResponse.isError())
					{
						failureReason = taskResponse.getTaskError() == null ? null : taskResponse.getTaskError().getMessage();
					}
					else if (taskResponse.isSuccess())
					{
						WaitForTaskResponse waitForTaskResponse = vCloudService.waitForTask(taskResponse.getTask(),
																							jobObjectRunContext::isStopped);

						// FINISHED still needs the SUCCESS status key; STOPPED and TIMED_OUT
						// report their state name; any other state throws and ends in the generic
						// message from the outer catch.
						switch (waitForTaskResponse.getState())
						{
							case FINISHED:
								Task addMetadataTask = waitForTaskResponse.getTask();
								if (!addMetadataTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey()))
								{
									failureReason = addMetadataTask.getError() == null ? null : addMetadataTask.getError().getMessage();
								}
								break;

							case STOPPED:
							case TIMED_OUT:
								failureReason = waitForTaskResponse.getState().name();
								break;

							default:
								throw new FeatureNotSupportedException("unsupported state");
						}
					}
					else
					{
						throw new FeatureNotSupportedException("unsupported state");
					}
				}

				if (failureReason != null)
				{
					alerter.l7error("vcloud.services.job.execution.jo.action.add.metadata.to.vapp.failed", sourceObject.getTargetName(), failureReason);
				}
			}
		}
		catch (Throwable t)
		{
			alerter.error(t);
			alerter.l7error("vcloud.services.job.execution.jo.action.create.vapp.fail.metadata");
		}
	}

	/**
	 * Applies the saved sharing settings only when the vApp becomes free with SUCCEEDED: the
	 * shared-to-everyone flag, the everyone access level and the per-entry access settings. On a
	 * timeout or stop it does nothing. Errors are logged with a generic access failure message and
	 * never fail the run.
	 */
	private void recoverControlAccessParameters(JobObjectRunContext jobObjectRunContext, VcloudService vCloudService, VirtualDatacenter vdc, String recoveredVappUuid, VappMetadata.ControlAccess controlAccess)
	{
		try
		{
			if (controlAccess != null)
			{
				WaitForResourcesResponse response = vCloudService.waitForResourcesFree(recoveredVappUuid, vdc.getUuid(), jobObjectRunContext::isStopped);
				if (response.getState() == WaitForResourcesResponse.STATE.SUCCEEDED)
				{
					ControlAccessRequest controlAccessRequest = vCloudService.createAddVappControlAccessRequest(recoveredVappUuid,
																												controlAccess.getIsSharedToEveryone(),
																												controlAccess.getEveryoneAccessLevel(),
																												controlAccess.getAccessSettings());
					vCloudService.addVappControlAccess(controlAccessRequest);
				}
			}
		}
		catch (Throwable t)
		{
			alerter.error(t);
			alerter.l7error("vcloud.services.job.execution.jo.action.create.vapp.fail.access");
		}
	}

	/**
	 * Collects the source VIDs of the vApp's child source objects, then scans every execution step
	 * of the parent context's job execution. The first step for one of those VIDs that has not
	 * succeeded aborts the run. A child with no step in this execution does not block, and an
	 * empty child list always passes.
	 */
	private void assertChildVmsRecovered(JobObjectRunContext jobObjectRunContext, SourceObject sourceObject, List<? extends SourceObject> childSoList, VirtualDatacenter vdc) throws JobExecutionStepServiceException, JobRunnerException
	{
		List<String> childSourceVids = new ArrayList<>();
		for (SourceObject childSo : childSoList)
		{
			childSourceVids.add(childSo.getSourceVid());
		}

		JobExecution jobExecution = gr.get(JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
		List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(jobExecution);
		for (JobExecutionStep jobExecutionStep : jobExecutionSteps)
		{
			// contains is a linear list search, so the scan costs children times steps; e.g. 3
			// children and 40 steps is up to 120 comparisons.
			if (childSourceVids.contains(jobExecutionStep.getSourceVid()) && !jobExecutionStep.isSucceeded())
			{
				// a child VM has not been recovered successfully
				throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.create.vapp.no.child.vms", sourceObject.getTargetName(), vdc.getName()));
			}
		}
	}

	/**
	 * Acts only when the service, VDC and UUID are all set, which happens only after composeVApp
	 * returned an ID. It waits for the vApp to be free with no stop check, and deletes only on
	 * SUCCEEDED. Exceptions are logged so the caller still returns its failure response.
	 */
	private void runCleanup(VcloudService vCloudService, VirtualDatacenter vdc, String recoveredVappUuid)
	{
		if (vCloudService != null && vdc != null && recoveredVappUuid != null)
		{
			try
			{
				WaitForResourcesResponse response = vCloudService.waitForResourcesFree(recoveredVappUuid, vdc.getUuid(), null);
				if (response.getState() == WaitForResourcesResponse.STATE.SUCCEEDED)
				{
					vCloudService.deleteVapp(recoveredVappUuid);
				}
			}
			catch (Exception ex)
			{
				alerter.error(ex);
			}
		}
	}

	/**
	 * Maps each saved metadata key to an ordered value list: type, value, then domain visibility
	 * and domain value when either of those two is set. E.g. key "env" with type "String", value
	 * "prod" and visibility "PRIVATE" gives ["String", "prod", "PRIVATE", null]. A repeated key
	 * keeps the last entry; no metadata gives an empty map.
	 */
	private Map<String, List<String>> collectMetadata(VappMetadata vAppMetadata)
	{
		Map<String, List<String>> metadataMap = new HashMap<>();
		if (vAppMetadata.getMetadatas() != null && vAppMetadata.getMetadatas().size() > 0)
		{
			for (VappMetadata.Metadata metadata : vAppMetadata.getMetadatas())
			{
				List<String> metaValues = new ArrayList<>();
				metaValues.add(metadata.getType());
				metaValues.add(metadata.getValue());
				if (metadata.getDomainVisibility() != null || metadata.getDomainValue() != null)
				{
					metaValues.add(metadata.getDomainVisibility());
					metaValues.add(metadata.getDomainValue());
				}
				metadataMap.put(metadata.getKey(), metaValues);
			}
		}
		return metadataMap;
	}

	/**
	 * Maps the source identifier of each virtual NIC mapping to its target VID, skipping invalid
	 * target VIDs. The first valid mapping for an identifier wins: with NIC mappings ("lan", vidA)
	 * then ("lan", vidB), the map holds "lan" -> vidA.
	 */
	private Map<String, String> collectParentTargetNetworkMap(List<? extends ComponentMapping> componentMappings)
	{
		Map<String, String> targetNetworkMap = new HashMap<>();
		for (ComponentMapping cm : componentMappings)
		{
			if (InventoryTypeService.isVirtualNic(cm.getSourceVid())
				&& !targetNetworkMap.containsKey(cm.getSourceIdentifier())
				&& ValidationUtils.isValidVid(cm.getTargetVid()))
			{
				targetNetworkMap.put(cm.getSourceIdentifier(), cm.getTargetVid());
			}
		}

		return targetNetworkMap;
	}

	/**
	 * A null TaskError raises no alarm.
	 */
	private void raiseAlarm(TaskError taskError, Job job, Identifiable sourceItem)
	{
		if (taskError != null)
		{
			raiseAlarm(taskError.getMessage(), job, sourceItem);
		}
	}

	/**
	 * Raises an EventJoex135 alarm carrying the message; the descriptor is built from this
	 * action's activity type, the job's hypervisor type and the source item's VID.
	 */
	private void raiseAlarm(String message, Job job, Identifiable sourceItem)
	{
		alerter.alarmError(EventConstants.SOURCE.JOB,
						   new EventJoex135(job, sourceItem, message, eventRenderingService.describe(getActivityType(), job.getHvType(), InventoryTypeService.toVid(sourceItem))));
	}
}
