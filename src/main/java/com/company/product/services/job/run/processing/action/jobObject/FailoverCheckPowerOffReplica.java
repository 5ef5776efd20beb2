/*
 * Stops a real-time replica failover for an object whose replica VM on VMware is not powered off.
 * The run method checks the job type and reattaches the source object. When a source vid is
 * present, it then asks the replica's host for the live power state inside a gr read closure. A
 * running replica raises an RTRF2 alarm and throws. The catch in run turns that, like any other
 * exception, into a logged error and a plain failed response.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf2;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualMachinePowerState;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailoverCheckPowerOffReplica.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FailoverCheckPowerOffReplica extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "FailoverCheckPowerOffReplicate";

    /**
     * Only REAL_TIME_REPLICA_FAILOVER jobs pass the type check.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // With no source vid there is no replica to inspect, so the power check is skipped and
            // the object succeeds.
            if (sourceObject.getSourceVid() != null) {
                checkReplicaVmPowerOn(sourceObject);
            }
        } catch (Exception e) {
            // Every exception ends here, including the one thrown for a powered-on replica; the
            // response carries no reason, so the detail reaches only alerter.error.
            alerter.error(e);
            return RunJobObjectActionResponse.failed();
        }
        return RunJobObjectActionResponse.succeeded();
    }

    private void checkReplicaVmPowerOn(SourceObject sourceObject) throws Exception {
        // The lookup and the VMware calls run inside gr.readAndReturn; its Boolean result is
        // discarded, so the method signals failure only by throwing.
        gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine replicateItem = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                VmwareDiscoveryItem replicateDi = gr.reattach(replicateItem.getDiscoveryItem());
                // Host connection details for the replica come from its discovery item, converted
                // to the plugin DTO that VmwareService is built from.
                VmwareHypervisorHostInfo replicateHostInfo = vmwarePluginDtoHelperService.toPluginType(replicateDi);
                VmwareService vmwareService = new VmwareService(replicateHostInfo);
                Vm vm = Vm.newObject(replicateItem.getMorId(), vmwareService);
                VirtualMachinePowerState vmPowerState = vm.getRuntime().getPowerState();
                // Any state except poweredOff, including suspended, counts as powered on and fails
                // the check.
                if (vmPowerState != VirtualMachinePowerState.poweredOff) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventRtrf2(replicateItem.getName()));
                    throw new Exception(Lang.get("vmware.event.real.time.replication.rtrf2.replica.power.on.text"));
                }
                return (T) Boolean.TRUE;
            }
        });
    }
}
