/*
 * Powers on a restored vApp in vCloud Director as one step of a VM recovery job, then records the
 * ON power state for the vApp and its child VMs in inventory. run checks the job type, that the
 * source is a vApp, that the job asks for power-on and that the source object has children, and
 * otherwise returns skipped. runInternal opens a VcloudService for the target VDC, waits for the
 * vApp and VDC to be free, submits power-on, waits for the task and updates inventory on success.
 * Every failure is reported to the alerter and turned into a skipped response. A stop request seen
 * while waiting yields a stopped response.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.VappService;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VappServiceException;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.Task;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.call.TaskResponse;
import com.company.product.libs.vcloud.service.call.WaitForResourcesResponse;
import com.company.product.libs.vcloud.service.call.WaitForTaskResponse;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("VcloudPowerOnVapp")
@Scope("prototype")
public class PowerOnVapp extends AbstractVcloudJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VcloudPowerOnVapp";

    @Autowired
    private JobService jobService;

    @Autowired
    private VappService vappService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Only RECOVERY_VMS jobs may run this action; assertSupportedJob checks the job against this
     * set.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            assertSourceTypeIsVapp(sourceItem.getSourceType());

            // Power-on is opt-in per job. When the option is off, the action is skipped before any
            // vCloud connection is opened.
            if (!job.getJobOptions().getPowerVmsOn()) {
                return RunJobObjectActionResponse.skipped(Lang.get("vcloud.services.job.execution.jo.action.power.on.vapp.no.power.on"));
            }
            // A vApp source object with no children has nothing to power on, so it is skipped
            // rather than failed.
            if (!jobService.hasChildren(sourceObject)) {
                return RunJobObjectActionResponse.skipped(Lang.get("vcloud.services.job.execution.jo.action.power.on.vapp.empty"));
            }
            return runInternal(jobObjectRunContext, sourceObject);

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(Utils.getDescription(t));
        }
    }

    private RunJobObjectActionResponse runInternal(JobObjectRunContext jobObjectRunContext, SourceObject sourceObject) {

        // Declared outside the try so finally can close it. It stays null if lookup or creation
        // fails, and then close is not attempted.
        VcloudService vCloudService = null;
        try {
            Vapp targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            VirtualDatacenter vdc = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
            vCloudService = VcloudUtils.createVcloudService(VcloudUtils.toHostInfo(gr, vdc));

            // Blocks until the target vApp and VDC are no longer busy, polling isStopped.
            // TIMED_OUT becomes an error naming the vApp, STOPPED ends the action as stopped, and
            // any other state proceeds.
            WaitForResourcesResponse response = vCloudService.waitForResourcesFree(targetItem.getUuid(), vdc.getUuid(),
                    jobObjectRunContext::isStopped);
            if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT) {
                throw new JobRunnerException(Lang.get(
                        "vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", targetItem.getName()));
            } else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED) {
                return RunJobObjectActionResponse.stopped();
            }

            // The submit response has three cases: an error is logged and rethrown as a localized
            // failure, a response that is neither error nor success is rejected, and only success
            // carries a task to wait on.
            TaskResponse vAppTaskResponse = vCloudService.powerOnVapp(targetItem.getUuid(), jobObjectRunContext::isStopped);

            if (vAppTaskResponse.isError()) {
                alerter.error(vAppTaskResponse.getTaskError().getMessage());
                throw new JobRunnerException(Lang.get(
                        "vcloud.services.job.execution.jo.action.power.on.vapp", targetItem.getName(), vdc.getName()));
            } else if (!vAppTaskResponse.isSuccess()) {
                throw new FeatureNotSupportedException("unsupported state");
            }

            // Waits for the submitted task to finish. A timeout is an error, while a stop request
            // returns stopped instead of skipped.
            WaitForTaskResponse taskResponse = vCloudService.waitForTask(vAppTaskResponse.getTask(), jobObjectRunContext::isStopped);
            if (taskResponse.getState() == WaitForTaskResponse.STATE.TIMED_OUT) {
                throw new JobRunnerException(Lang.get(
                        "vcloud.services.job.execution.jo.action.power.on.vapp.timeout", targetItem.getName()));
            } else if (taskResponse.getState() == WaitForTaskResponse.STATE.STOPPED) {
                return RunJobObjectActionResponse.stopped();
            }
            Task powerOnTask = taskResponse.getTask();

            // The task status string is compared with the SUCCESS key. Inventory is updated before
            // success is returned, so if updateEntities throws, the result is skipped even though
            // the vApp was powered on.
            if (powerOnTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey())) {
                this.updateEntities(sourceObject, targetItem);
                return RunJobObjectActionResponse.succeeded();
            }

            // Prefers the task's own vCloud error message and falls back to the generic localized
            // message when the task carries none.
            if (powerOnTask.getError() != null) {
                throw new JobRunnerException(powerOnTask.getError().getMessage());
            }
            throw new JobRunnerException(Lang.get(
                    "vcloud.services.job.execution.jo.action.power.on.vapp", targetItem.getName(), vdc.getName()));

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(Utils.getDescription(t));
        } finally {
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Marks the vApp ON, then marks ON every child VM whose source object has a target VID. For
     * example, children with target VIDs A, null and B give the list [A, B].
     */
    private void updateEntities(SourceObject sourceObject, Vapp targetItem) throws VappServiceException, VirtualMachineServiceException {
        vappService.setPowerState(targetItem, VmSummaryProvider.POWER_STATE.ON);

        List<String> vidList = jobService.getChildrenFromParentSourceObject(sourceObject).stream()
                .map(SourceObject::getTargetVid)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Skips the bulk inventory update when no child has a target VID.
        if (!vidList.isEmpty()) {
            virtualMachineService.setPowerState(InventoryUtils.getCollection(gr, vidList), VmSummaryProvider.POWER_STATE.ON);
        }
    }
}
