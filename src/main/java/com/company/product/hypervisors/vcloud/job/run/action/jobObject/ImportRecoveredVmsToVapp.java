/*
 * Imports recovered virtual machines into a target vCloud vApp as one job-object action of a
 * recovery job, and undoes that import when it does not finish. run checks the job type and that
 * the source is a vApp, then runInternal pairs each child source object with the target identifier
 * held in the recovery action state. It imports or recomposes each VM into the vApp, configures
 * it, stores it in inventory, then applies NAT rules and startup order taken from the savepoint's
 * vApp metadata. The isSuccess field links the two phases: runInternal sets it when it finishes,
 * and postRun runs the cleanup only while it is still false, so run must come first on the same
 * instance. Each phase opens its own VcloudService and closes it in a finally block.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VappMetadata;
import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex132;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex134;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex135;
import com.company.product.hypervisors.vcloud.job.run.action.jobObject.events.EventJoex136;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.NetworkConfigSection;
import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.model.TaskError;
import com.company.product.libs.vcloud.model.VAppDetails;
import com.company.product.libs.vcloud.model.VAppRecord;
import com.company.product.libs.vcloud.model.VappNetworkConfig;
import com.company.product.libs.vcloud.model.VmRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.TaskResponse;
import com.company.product.libs.vcloud.service.call.WaitForResourcesResponse;
import com.company.product.libs.vcloud.service.call.WaitForTaskResponse;
import com.company.product.libs.vcloud.service.call.composeVApp.CreateStartupSectionRequest;
import com.company.product.libs.vcloud.service.call.composeVApp.RecomposeVAppRequest;
import com.company.product.libs.vcloud.service.call.composeVApp.UpdateNetworkConfigSectionRequest;
import com.company.product.libs.vcloud.service.call.composeVApp.xml.StartupItemParams;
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
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean a fresh instance, so isSuccess belongs to one
 * action run and is never shared between job objects.
 */
@Component(value = ImportRecoveredVmsToVapp.BEAN_NAME)
@Scope("prototype")
public class ImportRecoveredVmsToVapp extends AbstractVcloudVmImportAction
        implements SupportsMainJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "VcloudImportRecoveredVmsToVapp";

    /**
     * Set to true by runInternal only when every mapped VM was imported or there was nothing to
     * import. It stays false after a stop, a failure or an exception, and postRun then deletes
     * what was created.
     */
    private boolean isSuccess = false;

    /**
     * Only RECOVERY_VMS jobs are accepted; run and postRun both check this before touching
     * anything.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);

    /**
     * Validates the request and hands off to runInternal. Any Throwable from validation is
     * reported and returned as a plain failed response, without the setCanRetry(false) that
     * runInternal adds to its own failures.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            // The parent source item must be a vApp; a VM-level source is rejected here before any
            // vCloud connection is opened.
            assertSourceTypeIsVapp(sourceItem.getSourceType());
            return runInternal(request.getContext(), sourceObject, sourceItem, job);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
    }

    /**
     * Rolls back a run that did not set isSuccess by deleting the imported VMs, any
     * auto-discovered vApps, the target vApp and its inventory record, and by re-marking succeeded
     * child steps. It always reports a zero data copy and always returns succeeded, even when
     * cleanup throws.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        VcloudService vCloudService = null;
        try {
            // When the main run succeeded, postRun skips all cleanup and only reports the zero
            // data copy in the finally block.
            if (!isSuccess) {
                JobObjectRunContext jobObjectRunContext = request.getContext();
                Job job = gr.reattach(jobObjectRunContext.getJob());
                assertSupportedJob(job, SUPPORTED_JOB_TYPE);
                SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
                BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                assertSourceTypeIsVapp(sourceItem.getSourceType());
                JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
                // Uses InventoryUtils.get rather than getExisting here; cleanupVapp checks for a
                // null vApp before each step that needs it.
                Vapp vApp = (Vapp) InventoryUtils.get(gr, sourceObject.getTargetVid());
                VirtualDatacenter vdc = (VirtualDatacenter) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
                VirtualCenter vc = gr.reattach(vdc.getVirtualCenter());
                VcloudDiscoveryItem di = gr.reattach(vdc.getDiscoveryItem());
                // Opened only on the cleanup path and closed in the finally block below. If the
                // code throws before this line, it stays null and no close is attempted.
                vCloudService = VcloudUtils.createVcloudService(di);
                VirtualCenterHostInfo hostInfo = VcloudUtils.toHostInfo(vc);

                List<? extends SourceObject> childSoList = jobService.getChildrenFromParentSourceObject(sourceObject);
                // Builds the same child-to-target mapping as runInternal, so the cleanup reaches
                // exactly the VMs that the run tried to import.
                Map<SourceObject, String> sourceToTargetMap = collectSourceToTargetMapping(
                        childSoList, jobRunContext.getActionState(VcloudRecoveryActionState.class).getTargetIdentifierMap());
                runCleanup(jobObjectRunContext, sourceItem, job, vCloudService, vApp, vdc, hostInfo, sourceToTargetMap, childSoList);
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // Runs on every path, including a skipped cleanup and a cleanup that threw, so the
            // listener always gets a completed data copy with all counts zero.
            request.getJobObjectRunListener().reportObjectDataCopy(
                    DatetimeUtils.getCurrentDatetime(), true, 0L, 0L, 0L, 0L, false);
        }
        // Cleanup errors go only to the alerter; the post-run phase itself never reports failure.
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Does the import work for one vApp job object. It maps children to targets, imports each VM
     * in turn, and then sets NAT rules and startup order. A stop while waiting returns stopped,
     * and any Throwable returns a non-retryable failure; in both cases isSuccess stays false, so
     * postRun rolls back.
     */
    private RunJobObjectActionResponse runInternal(JobObjectRunContext jobObjectRunContext, SourceObject sourceObject,
                                                   BackupObject sourceItem, Job job) {
        VcloudService vCloudService = null;
        try {
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            List<? extends SourceObject> childSoList = jobService.getChildrenFromParentSourceObject(sourceObject);
            // Only children whose source vid has an entry in the recovery state's target
            // identifier map are imported. Children without a recovered target are left out.
            Map<SourceObject, String> sourceToTargetMap = collectSourceToTargetMapping(childSoList, jobRunContext.getActionState(VcloudRecoveryActionState.class).getTargetIdentifierMap());
            // An empty mapping means there is nothing to import, and it still counts as success
            // (see the else branch), so postRun does no cleanup.
            if (sourceToTargetMap.size() > 0) {
                Vapp vApp = (Vapp) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                VirtualDatacenter vdc = (VirtualDatacenter) InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
                VirtualCenter vc = gr.reattach(vdc.getVirtualCenter());
                VcloudDiscoveryItem di = gr.reattach(vdc.getDiscoveryItem());
                alerter.info(Lang.get("vcloud.services.job.execution.jo.action.import.recovered.vms.to.vapp",
                        vApp.getName(), String.join(",", sourceToTargetMap.values())));
                vCloudService = VcloudUtils.createVcloudService(di);
                // The vApp's network names are read once, before the loop, and the same list is
                // passed to configureVm for every imported VM.
                List<String> vAppNetworkNames = getVappNetworks(vCloudService, vApp.getUuid());
                // Filled by analyzeTargetObject with the backup item name as the key and the
                // stored target VM name as the value. collectStartupItems uses it to translate
                // startup items.
                Map<String, String> sourceToTargetVmNameMap = new HashMap<>();
                // HashMap iteration order is unspecified, so VMs are not imported in the order of
                // the child list.
                for (Map.Entry<SourceObject, String> entry : sourceToTargetMap.entrySet()) {
                    if (!importVmToVapp(
                            jobObjectRunContext, sourceItem,
                            entry.getKey(), entry.getValue(), job, vCloudService, vApp, vdc, vc, sourceToTargetVmNameMap, vAppNetworkNames)) {
                        // A stop during any wait aborts the remaining imports. VMs already
                        // imported stay in place until postRun removes them, because isSuccess is
                        // still false.
                        return RunJobObjectActionResponse.stopped();
                    }
                }
                // Metadata is read only after all imports are done. If no savepoint is found or
                // its JSON is bad, the exception reaches the outer catch and the run fails with
                // the VMs already imported.
                VappMetadata vAppMetadata = resolveVappMetadata(sourceObject, sourceItem);

                // NAT rule problems are logged inside configNatRules and never thrown, so they do
                // not fail the run.
                configNatRules(jobObjectRunContext, vCloudService, vAppMetadata, vdc, vApp);

                // Startup order is written only when at least one imported VM was stored and at
                // least one metadata startup item matched it.
                if (sourceToTargetVmNameMap.size() > 0) {
                    List<StartupItemParams> itemParams = collectStartupItems(vAppMetadata, sourceToTargetVmNameMap);
                    if (itemParams.size() > 0) {
                        try {
                            // Waits until the vApp has no busy resources before changing the
                            // startup section. The isStopped callback lets a job stop end the wait
                            // early.
                            WaitForResourcesResponse response = vCloudService.waitForResourcesFree(
                                    vApp.getUuid(), vdc.getUuid(), jobObjectRunContext::isStopped);
                            if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT) {
                                alerter.l7error("vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", vApp.getName());
                            } else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED) {
                                // A stop during this wait is logged by its state name and the
                                // startup section is skipped, but the run still counts as a
                                // success.
                                alerter.l7error(response.getState().name());
                            } else {
                                CreateStartupSectionRequest startupSectionRequest = vCloudService.createVappStartupSectionRequest(
                                        vApp.getUuid(), itemParams);
                                vCloudService.addVappStartupSection(startupSectionRequest);
                            }
                        } catch (Exception e) {
                            alerter.error(e);
                        }

                    }
                }
                isSuccess = true;
            } else {
                isSuccess = true;
            }
        } catch (Throwable t) {
            alerter.error(t);
            // The failed response is marked non-retryable. isSuccess stays false, so postRun
            // removes whatever was imported.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        } finally {
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        return RunJobObjectActionResponse.succeeded();
    }

    // Returns false when the run was stopped while waiting, true once the VM is imported and configured.
    private boolean importVmToVapp(
            JobObjectRunContext jobObjectRunContext, BackupObject sourceItem, SourceObject sourceObject, String vmMorRef, Job job,
            VcloudService vCloudService, Vapp vApp, VirtualDatacenter vdc, VirtualCenter vc, Map<String, String> sourceToTargetVmNameMap, List<String> vAppNetworks) throws Exception {
        // The parameter is replaced by the reattached instance, and every later use in this
        // method, including the write in analyzeTargetObject, works on that instance.
        sourceObject = gr.reattach(sourceObject);
        BackupObject childSourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The target storage profile comes from the source object through VcloudJobUtils and must
        // exist in inventory.
        VdcStorageProfile vdcStorageProfile = (VdcStorageProfile) InventoryUtils.getExisting(gr, VcloudJobUtils.resolveStorageVidBySourceObject(sourceObject));
        // The VM metadata supplies the vApp-scoped local id for the import or recompose request,
        // and it is passed on to configureVm and recoverVmMetadata.
        VmMetadata vmMetadata = getVmMetadata(job, sourceObject, childSourceItem);
        // Each VM waits separately for the vApp to be free, because the previous import can still
        // hold its resources.
        WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(), vdc.getUuid(), jobObjectRunContext::isStopped);
        // A timeout raises a job alarm and throws, which fails the whole run as non-retryable. A
        // stop returns false, which runInternal turns into a stopped response.
        if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT) {
            JobTypeDescriptor descriptor = eventRenderingService.describe(getActivityType(), job.getHvType(), null);
            alerter.alarmError(
                    EventConstants.SOURCE.JOB,
                    new EventJoex136(job, sourceItem, vApp, descriptor));
            throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", vApp.getName()));
        } else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED) {
            return false;
        } else {

            TaskResponse vAppTaskResponse = null;
            // Looks in the VDC for an auto-discovered vApp that matches the target name and VM
            // MoRef. If one exists, the VM is moved out of it by a recompose; otherwise it is
            // imported directly by MoRef.
            VAppRecord discoveredVapp = vCloudService.getAutoDiscoveredVappInVdc(
                    vdc.getUuid(), sourceObject.getTargetName(), vmMorRef);
            if (discoveredVapp == null) {
                ImportVmIntoExistingVAppRequest importRequest = vCloudService.createImportVmIntoVAppRequest(
                        vc.getVcloudUuid(), sourceObject.getTargetName(), vmMorRef, vApp.getUuid(), vApp.getName(),
                        vdcStorageProfile.getUuid(), vmMetadata.getVAppScopedLocalId(), true);
                try {
                    vAppTaskResponse = vCloudService.importVmIntoExistingVApp(importRequest);
                } catch (VcloudDirectorIoException ex) {
                    // The exception description is kept. When resolveBlockedEntities returns text
                    // for this MoRef, it is appended so the failure names what blocks the VM.
                    String currentMessage = Utils.getDescription(ex);
                    String blockedEntitiesMessage = resolveBlockedEntities(vCloudService, vmMorRef);
                    if (blockedEntitiesMessage != null) {
                        throw new JobRunnerException(currentMessage + blockedEntitiesMessage);
                    } else {
                        throw new JobRunnerException(currentMessage);
                    }
                }
            } else {
                RecomposeVAppRequest recomposeRequest = vCloudService.createRecomposeVAppRequest(
                        discoveredVapp,
                        vApp.getUuid(),
                        vApp.getName(),
                        vdcStorageProfile.getUuid(),
                        vmMetadata.getVAppScopedLocalId(),
                        sourceObject.getTargetName(),
                        true);
                vAppTaskResponse = vCloudService.recomposeVApp(recomposeRequest);
            }
            // The task response has three outcomes: error raises an alarm and throws, success
            // waits on the task, and anything else throws FeatureNotSupportedException.
            if (vAppTaskResponse.isError()) {
                raiseAlarm(vAppTaskResponse.getTaskError(), job, sourceItem);
                alerter.error(vAppTaskResponse.getTaskError().getMessage());
                throw new JobRunnerException(vAppTaskResponse.getTaskError().getMessage());
            } else if (vAppTaskResponse.isSuccess()) {
                // Waits for the import or recompose task itself. The stop callback again turns a
                // stop into a false return rather than an exception.
                WaitForTaskResponse taskResponse = vCloudService.waitForTask(vAppTaskResponse.getTask(), jobObjectRunContext::isStopped);
                if (taskResponse.getState() == WaitForTaskResponse.STATE.TIMED_OUT) {
                    throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.vapp.timeout", vApp.getName()));
                } else if (taskResponse.getState() == WaitForTaskResponse.STATE.STOPPED) {
                    return false;
                } else {
                    Task importTask = taskResponse.getTask();
                    // A finished task whose status is not the SUCCESS key fails the import. When
                    // the task carries an error, its message is rewritten by fixErrorMessage
                    // first, so the alarm and the exception show the same text.
                    if (!importTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey())) {
                        if (importTask.getError() != null) {
                            String fixErrorMessage = VcloudJobUtils.fixErrorMessage(importTask.getError().getMessage());
                            importTask.getError().setMessage(fixErrorMessage);
                            raiseAlarm(importTask.getError(), job, sourceItem);
                            throw new JobRunnerException(importTask.getError().getMessage());
                        } else {
                            throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.vapp", sourceObject.getTargetName(), vApp.getName()));
                        }
                    } else {
                        // The imported VM is looked up by vApp UUID and MoRef, and its record id
                        // is converted with toMorId for the calls that follow.
                        VmRecord vmRecord = vCloudService.getVmByVappUuidAndVmMor(vApp.getUuid(), vmMorRef);
                        if (vmRecord == null) {
                            throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceObject.getTargetName()));
                        }
                        String vmUuid = VcloudUtils.toMorId(vmRecord.getId());

                        // Order matters here: the VM is configured with the vApp networks, then
                        // its metadata is restored, and only then is it recorded in inventory. A
                        // failure in either earlier step leaves the source object without a target
                        // vid.
                        configureVm(jobObjectRunContext, sourceObject, vCloudService, vdc, vApp, vmUuid, vmMetadata, vAppNetworks);

                        recoverVmMetadata(jobObjectRunContext, sourceObject, vCloudService, vdc, vApp, vmUuid, vmMetadata);

                        analyzeTargetObject(vApp, vmMorRef, sourceObject, sourceToTargetVmNameMap, childSourceItem, vCloudService);

                    }
                }
            } else {
                throw new FeatureNotSupportedException("unsupported state");
            }
        }
        return true;
    }

    /**
     * Stores the imported VM in inventory under the vApp, points the source object's target vid at
     * it, and records the name pair used for startup order. Every Throwable, including its own
     * JobRunnerException, comes out wrapped in a new JobRunnerException.
     */
    private VirtualMachine analyzeTargetObject(Vapp vApp, String vmMorRef, SourceObject sourceObject, Map<String, String> sourceToTargetVmNameMap,
                                               BackupObject childSourceItem, VcloudService vCloudService) throws JobRunnerException {
        try {
            // The VM is looked up again instead of reusing the record from importVmToVapp, so
            // inventory is stored from the state after configuration and metadata recovery.
            VmRecord vmRecord = vCloudService.getVmByVappUuidAndVmMor(vApp.getUuid(), vmMorRef);
            if (vmRecord == null) {
                throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceObject.getTargetName()));
            }
            VirtualMachine targetItem = virtualMachineService.store(vmRecord, vApp);

            if (targetItem != null) {
                targetItem = gr.reattach(targetItem);
                sourceObject.setTargetVid(InventoryTypeService.toVid(targetItem));
                gr.save(sourceObject);
                // The key is the child backup item's name, which collectStartupItems matches
                // against the ids of the metadata startup items.
                sourceToTargetVmNameMap.put(childSourceItem.getName(), targetItem.getName());
            }
            // When store returns null, this check passes only if the source object already carried
            // a target vid; otherwise the import is treated as if no VM was found.
            if (sourceObject.getTargetVid() == null) {
                throw new JobRunnerException(Lang.get("vcloud.services.jobrunner.jo.action.backup.recovery.no.vm1", sourceObject.getTargetName()));
            }

            final SourceObject finalJobObject = sourceObject;
            // The reattach, applyEditChanges and save run inside the lambda given to gr.write, on
            // the final copy of the reattached source object.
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
     * The vApp cleanup needs an open service and is skipped without one. The job-execution step
     * update always runs, even when there is no service.
     */
    private void runCleanup(JobObjectRunContext jobObjectRunContext, BackupObject sourceItem, Job job,
                            VcloudService vCloudService, Vapp vApp, VirtualDatacenter vdc,
                            VirtualCenterHostInfo hostInfo, Map<SourceObject, String> sourceToTargetMap,
                            List<? extends SourceObject> childSoList) {
        if (vCloudService != null) {
            cleanupVapp(vCloudService, vApp, vdc, hostInfo, sourceToTargetMap);
        }
        cleanupJobExecution(jobObjectRunContext, sourceItem, job, childSoList);
    }

    /**
     * Finds, for each child, the first succeeded execution step with the same source vid, then
     * marks those steps STOPPED with a warning alarm if the job was stopped, or FAILED with an
     * error alarm otherwise. Any exception is logged, not thrown.
     */
    private void cleanupJobExecution(JobObjectRunContext jobObjectRunContext, BackupObject sourceItem, Job job,
                                     List<? extends SourceObject> childSoList) {
        try {
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            Long jobExecutionId = jobRunContext.getJobExecutionId();
            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(jobExecution);
            List<JobExecutionStep> stepsToUpdate = collectChildSucceededSteps(childSoList, jobExecutionSteps);
            // If no child step succeeded, no step is changed and no alarm is raised.
            if (stepsToUpdate.size() > 0) {
                if (jobRunContext.isStopped()) {
                    jobExecutionStepService.markStepsByState(stepsToUpdate, JobExecutionStep.STATE.STOPPED);
                    alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventJoex132(job, sourceItem, job.getName(),
                            eventRenderingService.describe(getActivityType(), job.getHvType(), null)));
                } else {
                    jobExecutionStepService.markStepsByState(stepsToUpdate, JobExecutionStep.STATE.FAILED);
                    alerter.alarmError(EventConstants.SOURCE.JOB, new EventJoex134(job, sourceItem));
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * For each mapped VM it deletes the auto-discovered vApp holding that VM, deletes the VM
     * inside the target vApp, and destroys the VM on the vCenter side. Then it deletes the target
     * vApp and removes it from inventory. Each step has its own try, so one failure does not skip
     * the rest.
     */
    private void cleanupVapp(VcloudService vCloudService, Vapp vApp, VirtualDatacenter vdc, VirtualCenterHostInfo hostInfo, Map<SourceObject, String> sourceToTargetMap) {
        if (sourceToTargetMap.size() > 0) {
            for (Map.Entry<SourceObject, String> entry : sourceToTargetMap.entrySet()) {
                try {
                    VAppRecord discoveredVapp = vCloudService.getAutoDiscoveredVappInVdc(
                            vdc.getUuid(), entry.getKey().getTargetName(), entry.getValue());
                    if (discoveredVapp != null) {
                        VAppDetails vAppDetails = vCloudService.getVAppDetails(discoveredVapp);
                        if (vAppDetails != null) {
                            // The waits here pass a null stop callback. A delete happens only when
                            // the wait returns SUCCEEDED; any other state skips the delete without
                            // a message.
                            WaitForResourcesResponse response = vCloudService.waitForResourcesFree(
                                    VcloudUtils.toMorId(vAppDetails.getId()), vdc.getUuid(), null);
                            if (response.getState() == WaitForResourcesResponse.STATE.SUCCEEDED) {
                                vCloudService.deleteVapp(VcloudUtils.toMorId(vAppDetails.getId()));
                            }
                        }
                    }
                } catch (Exception e) {
                    alerter.error(e);
                }
                if (vApp != null) {
                    try {
                        // Here the VM is found by its target name in the target vApp, whereas the
                        // import located it by MoRef.
                        VmRecord vmRecord = vCloudService.getVmByVappUuidAndVmName(vApp.getUuid(), entry.getKey().getTargetName());
                        if (vmRecord != null) {
                            WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(), vdc.getUuid(), null);
                            if (response.getState() == WaitForResourcesResponse.STATE.SUCCEEDED) {
                                vCloudService.deleteVm(VcloudUtils.toMorId(vmRecord.getId()));
                            }
                        }
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
                try {
                    // Uses the target identifier from the recovery state and runs even when the
                    // vCloud-side deletes above failed.
                    virtualMachineService.destroyVmOnVcenterSide(entry.getValue(), hostInfo);
                } catch (VirtualMachineServiceException e) {
                    alerter.error(e);
                }
            }
        }
        if (vApp != null) {
            try {
                // The target vApp is deleted in vCloud only if its resources become free.
                WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(), vdc.getUuid(), null);
                if (response.getState() == WaitForResourcesResponse.STATE.SUCCEEDED) {
                    vCloudService.deleteVapp(vApp.getUuid());
                }
                // The inventory record is removed whether or not the vCloud delete above ran.
                vappService.remove(vApp, false);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Copies NAT rules from the savepoint network metadata onto the vApp's current network config,
     * matching networks by name. It sends one update only if at least one network matched.
     * Failures are collected as a reason and logged, and nothing is thrown.
     */
    private void configNatRules(JobObjectRunContext jobObjectRunContext, VcloudService vCloudService, VappMetadata vAppMetadata,
                                VirtualDatacenter vdc, Vapp vApp) {
        try {
            if (vAppMetadata.getNetworkInfos() != null) {
                NetworkConfigSection sourceNetworkConfigSection = vCloudService.createNetworkConfigSection(vAppMetadata.getNetworkInfos());
                NetworkConfigSection networkConfigSection = vCloudService.getVAppNetworkConfigSection(vApp.getUuid());
                if (networkConfigSection != null && networkConfigSection.getVappNetworkConfigs() != null &&
                        sourceNetworkConfigSection != null && sourceNetworkConfigSection.getVappNetworkConfigs() != null) {
                    boolean isNeedUpdate = false;
                    for (VappNetworkConfig sourceNetworkConfig : sourceNetworkConfigSection.getVappNetworkConfigs()) {
                        // Only source networks that have NAT rules are considered. A source
                        // network with no matching vApp network is skipped without a message.
                        if (sourceNetworkConfig.isNatRulesExists()) {
                            VappNetworkConfig networkConfig = getVappNetworkConfigByName(networkConfigSection.getVappNetworkConfigs(), sourceNetworkConfig.getNetworkName());
                            if (networkConfig != null) {
                                networkConfig.updateNatRules(sourceNetworkConfig.getConfiguration());
                                isNeedUpdate = true;
                            }
                        }
                    }
                    if (isNeedUpdate) {
                        String failureReason = null;
                        WaitForResourcesResponse response = vCloudService.waitForResourcesFree(
                                vApp.getUuid(), vdc.getUuid(), jobObjectRunContext::isStopped);
                        if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT) {
                            failureReason = (Lang.get("vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", vApp.getName()));
                        } else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED) {
                            failureReason = (response.getState().name());
                        } else {
                            UpdateNetworkConfigSectionRequest request = vCloudService.createVappUpdateNetworkConfigSectionRequest(vApp.getUuid(), networkConfigSection);
                            TaskResponse taskResponse = vCloudService.updateVappNetworkConfigSection(request);
                            if (taskResponse.isError()) {
                                // An error response without a TaskError leaves failureReason null,
                                // so nothing is logged for it.
                                failureReason = taskResponse.getTaskError() == null ? null : taskResponse.getTaskError().getMessage();
                            } else if (taskResponse.isSuccess()) {
                                WaitForTaskResponse waitForTaskResponse = vCloudService.waitForTask(taskResponse.getTask(), jobObjectRunContext::isStopped);
                                switch (waitForTaskResponse.getState()) {
                                    case FINISHED: {
                                        Task updateVappNetworkTask = waitForTaskResponse.getTask();
                                        if (!updateVappNetworkTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey())) {
                                            failureReason = updateVappNetworkTask.getError() == null ? null : updateVappNetworkTask.getError().getMessage();
                                        }
                                        break;
                                    }
                                    case STOPPED:
                                    case TIMED_OUT:
                                        failureReason = waitForTaskResponse.getState().name();
                                        break;
                                    default:
                                        // This exception, like the one below, is caught by the
                                        // outer catch and logged with the generic NAT failure
                                        // message.
                                        throw new FeatureNotSupportedException("unsupported state");
                                }
                            } else {
                                throw new FeatureNotSupportedException("unsupported state");
                            }
                        }
                        if (failureReason != null) {
                            alerter.l7error("vcloud.services.job.execution.jo.action.add.nat.rules.to.vapp.failed", vApp.getName(), failureReason);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
            alerter.l7error("vcloud.services.job.execution.jo.action.add.nat.rules.to.vapp.failed");
        }
    }

    /**
     * Turns metadata startup items into request params for the imported VMs only, replacing each
     * id with the target VM name. For example, a metadata item with id web and order 1 plus a map
     * entry from web to web-restored gives params with id web-restored and order 1.
     */
    private List<StartupItemParams> collectStartupItems(
            VappMetadata vAppMetadata, Map<String, String> sourceToTargetVmNameMap) {
        List<StartupItemParams> startupItemList = new ArrayList<>();
        try {
            List<VappMetadata.StartupItem> startupItems = vAppMetadata.getStartupItems();
            if (startupItems != null && startupItems.size() > 0) {
                for (Map.Entry<String, String> entry : sourceToTargetVmNameMap.entrySet()) {
                    for (VappMetadata.StartupItem item : startupItems) {
                        // Only the first startup item whose id equals the source VM name is used.
                        // Items for VMs that were not imported are dropped.
                        if (item.getId().equals(entry.getKey())) {
                            StartupItemParams startupItem = new StartupItemParams();
                            startupItem.setId(entry.getValue());
                            startupItem.setOrder(item.getOrder());
                            startupItem.setStartAction(item.getStartAction());
                            startupItem.setStartDelay(item.getStartDelay());
                            startupItem.setStopAction(item.getStopAction());
                            startupItem.setStopDelay(item.getStopDelay());
                            startupItemList.add(startupItem);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception is logged and whatever items were collected so far are still returned.
            alerter.error(ex);
        }
        return startupItemList;
    }

    /**
     * Pairs each child source object with the target identifier stored under its source vid. For
     * example, children with vids A and B and a state map of A to vm-1 give a single entry, child
     * A to vm-1; child B is skipped.
     */
    private Map<SourceObject, String> collectSourceToTargetMapping(
            List<? extends SourceObject> childSoList, Map<String, String> jobTargetMapping) {
        Map<SourceObject, String> sourceToTargetMap = new HashMap<>();
        for (SourceObject childSo : childSoList) {
            for (String sourceVid : jobTargetMapping.keySet()) {
                if (childSo.getSourceVid().equals(sourceVid)) {
                    sourceToTargetMap.put(childSo, jobTargetMapping.get(sourceVid));
                    break;
                }
            }
        }
        return sourceToTargetMap;
    }

    /**
     * Loads the vApp metadata JSON from the savepoint chosen for the source object's savepoint
     * vid, or from a null id when that vid does not parse. Every exception inside, including the
     * no-savepoint one, is rethrown with the invalid-metadata message, which carries the savepoint
     * UUID or N/A if no savepoint was reached.
     */
    private VappMetadata resolveVappMetadata(SourceObject sourceObject, BackupObject sourceItem) throws JobRunnerException {
        String uuid = "N/A";
        try {
            Pair<String, Long> spInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());
            SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(spInfo == null ? null : spInfo.getTwo(), sourceItem, false);
            if (spSelectionResult.hasSavepoint()) {
                uuid = spSelectionResult.getSavepoint().getUuid();
                VappMetadata vAppMetadata = SerializationUtils.getSharedGsonInstance()
                        .fromJson(spSelectionResult.getSavepoint().getMetadata(), VappMetadata.class);
                if (vAppMetadata == null) {
                    // Gson returns null for empty JSON input, and that null is treated the same as
                    // malformed metadata.
                    throw new JobRunnerException();
                }
                return vAppMetadata;
            } else {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.recovery.no.sp"));
            }
        } catch (Exception ex) {
            throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.vapp.metadata.invalid", uuid));
        }
    }

    /**
     * Returns the first config whose network name equals the given name, or null when either input
     * is null or nothing matches.
     */
    private VappNetworkConfig getVappNetworkConfigByName(
            List<VappNetworkConfig> vappNetworkConfigs, String networkName) {
        if (vappNetworkConfigs != null && networkName != null) {
            for (VappNetworkConfig networkConfig : vappNetworkConfigs) {
                if (networkConfig.getNetworkName() != null && networkConfig.getNetworkName().equals(networkName)) {
                    return networkConfig;
                }
            }
        }
        return null;
    }

    /**
     * Collects at most one step per source object: the first step with the same source vid that
     * has succeeded. A null or empty source list gives an empty result.
     */
    private List<JobExecutionStep> collectChildSucceededSteps(
            List<? extends SourceObject> sourceObjects, List<JobExecutionStep> jobExecutionSteps) {
        List<JobExecutionStep> childSucceededSteps = new ArrayList<>();
        if (sourceObjects != null && sourceObjects.size() > 0) {
            for (SourceObject so : sourceObjects) {
                for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                    if (jobExecutionStep.getSourceVid().equals(so.getSourceVid()) && jobExecutionStep.isSucceeded()) {
                        childSucceededSteps.add(jobExecutionStep);
                        break;
                    }
                }
            }
        }
        return childSucceededSteps;
    }

    /**
     * Raises a job error alarm with the task error's message; a null error raises nothing.
     */
    private void raiseAlarm(TaskError taskError, Job job, Identifiable sourceItem) {
        if (taskError != null) {
            alerter.alarmError(
                    EventConstants.SOURCE.JOB, new EventJoex135(job, sourceItem, taskError.getMessage(),
                            eventRenderingService.describe(getActivityType(), job.getHvType(), null)));
        }
    }

}
