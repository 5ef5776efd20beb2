/*
 * Powers on one restored VM inside its target vApp in vCloud Director, then marks that VM ON in
 * inventory. run checks that the source is a VM and that the job asks for power-on, and otherwise
 * returns skipped. runInternal connects through the target VDC's discovery item and waits for the
 * containing vApp and VDC to be free. It then submits power-on for the VM by instance UUID and
 * waits for the task. All failures are reported and returned as skipped, stop requests return
 * stopped, and the service connection is closed in finally.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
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
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("VcloudPowerOnVm")
@Scope("prototype")
public class PowerOnVm extends AbstractVcloudJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "VcloudPowerOnVm";

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();

            // Only the source type is asserted here; the job type is not checked against a
            // supported set.
            Job job = gr.reattach(jobObjectRunContext.getJob());
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            assertSourceTypeIsVm(sourceItem.getSourceType());

            // runInternal is reached only when the job's power-on option is set.
            if (job.getJobOptions().getPowerVmsOn()) {
                return runInternal(jobObjectRunContext, sourceObject);
            }
            return RunJobObjectActionResponse.skipped(Lang.get("vcloud.services.job.execution.jo.action.power.on.vm.no.power.on"));

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    /**
     * Although it declares throws Exception, its own catch handles every Throwable, including
     * close failures, so it always returns a response.
     */
    private RunJobObjectActionResponse runInternal(JobObjectRunContext jobObjectRunContext, SourceObject sourceObject) throws Exception {
        VcloudService vCloudService = null;
        try {

            VirtualMachine targetItem = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            // The source object is cast to JobObject to read the target vApp VID. If it is another
            // kind, the ClassCastException is caught below and the action is skipped.
            Vapp vApp = InventoryUtils.getExisting(gr, ((JobObject) sourceObject).getTargetVappVid());
            VirtualDatacenter vdc = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
            // The service is created from the VDC's reattached discovery item rather than from
            // host info.
            VcloudDiscoveryItem di = gr.reattach(vdc.getDiscoveryItem());
            vCloudService = VcloudUtils.createVcloudService(di);

            // Waits on the containing vApp and VDC rather than on the VM, so a timeout error names
            // the vApp.
            WaitForResourcesResponse response = vCloudService.waitForResourcesFree(vApp.getUuid(), vdc.getUuid(),
                    jobObjectRunContext::isStopped);
            if (response.getState() == WaitForResourcesResponse.STATE.TIMED_OUT) {
                throw new JobRunnerException(Lang.get(
                        "vcloud.services.job.execution.jo.action.import.vm.to.busy.vapp", vApp.getName()));
            } else if (response.getState() == WaitForResourcesResponse.STATE.STOPPED) {
                return RunJobObjectActionResponse.stopped();
            }

            // The VM is addressed by its instance UUID, not by the uuid used for the vApp.
            TaskResponse vmTaskResponse = vCloudService.powerOnVm(targetItem.getInstanceUuid(), jobObjectRunContext::isStopped);

            // Error responses are logged and rethrown as a localized failure naming the VM and
            // vApp. Responses that are neither error nor success are rejected, and only success
            // has a task to wait on.
            if (vmTaskResponse.isError()) {
                alerter.error(vmTaskResponse.getTaskError().getMessage());
                throw new JobRunnerException(Lang.get(
                        "vcloud.services.job.execution.jo.action.power.on.vm", targetItem.getName(), vApp.getName()));
            } else if (!vmTaskResponse.isSuccess()) {
                throw new FeatureNotSupportedException("unsupported state");
            }

            // Waits for completion while polling isStopped. A timeout is an error, and a stop
            // request ends the action as stopped.
            WaitForTaskResponse taskResponse = vCloudService.waitForTask(vmTaskResponse.getTask(), jobObjectRunContext::isStopped);
            if (taskResponse.getState() == WaitForTaskResponse.STATE.TIMED_OUT) {
                throw new JobRunnerException(Lang.get(
                        "vcloud.services.job.execution.jo.action.power.on.vm.timeout", targetItem.getName()));
            } else if (taskResponse.getState() == WaitForTaskResponse.STATE.STOPPED) {
                return RunJobObjectActionResponse.stopped();
            }

            Task powerOnTask = taskResponse.getTask();
            // On success, only this VM's inventory power state is set to ON; the vApp's recorded
            // state is left unchanged.
            if (powerOnTask.getStatus().equals(VcloudDirectorConstants.TASK_RESULT.SUCCESS.getKey())) {
                virtualMachineService.setPowerState(targetItem, VmSummaryProvider.POWER_STATE.ON);
                return RunJobObjectActionResponse.succeeded();
            }

            // Uses vCloud's own task error message when the task carries one, otherwise the
            // generic localized message.
            if (powerOnTask.getError() != null) {
                throw new JobRunnerException(powerOnTask.getError().getMessage());
            }
            throw new JobRunnerException(Lang.get(
                    "vcloud.services.job.execution.jo.action.power.on.vm", targetItem.getName(), vApp.getName()));

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(Utils.getDescription(t));
        } finally {
            // Closes the connection on every exit path. A close failure is reported but does not
            // replace the returned response.
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

}
