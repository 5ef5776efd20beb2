/*
 * Detaches the journal disks from the replica VM of a running VMware real-time replication job
 * during a site recovery failover, and attaches them again in the cleanup phase. run() finds the
 * replication job object, its target VM and its job. If the job passes the status, hypervisor and
 * type checks, run() builds host info from the replica's discovery item and asks the plugin's
 * replication service to detach the journal disks for the VM's managed object id. The disk paths
 * that come back are kept in an instance field, so runCleanupAfterMainRun must be called on the
 * same instance after run() to attach exactly those paths again.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean a new instance, so the journalDiskPaths state is
 * not shared between separate recovery items.
 */
@Component("SiteRecoveryFailoverRealtimeReplicationDetachReplicaVm")
@Scope("prototype")
public class FailoverRealtimeReplicationDetachReplicaVm extends AbstractActionItemRunAction
    implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

  @Autowired
  private RealtimeReplicationJobService realtimeReplicationJobService;

  @Autowired
  private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

  @Autowired
  private PluginService pluginService;

  // Disks detached in run(), re-attached in the cleanup
  List<String> journalDiskPaths = new ArrayList<>();

  @Override
  public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
    try {
      RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
      JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();

      replicationSourceObject = gr.reattach(replicationSourceObject);
      String targetVid = replicationSourceObject.getTargetVid();
      VirtualMachine targetVm = InventoryUtils.get(gr, targetVid);

      Job item = gr.reattach(replicationSourceObject.getJob());

      // The detach happens only when all three checks pass. Otherwise nothing is detached,
      // journalDiskPaths stays empty and the step still reports success.
      if (item.getStatus() == Job.STATUS.RUNNING &&
          item.getHvType() == CommonConstants.HvType.VMWARE && item.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        VmwareDiscoveryItem replicaDi = realtimeReplicationJobService.getVmwareDiscoveryItem(targetVm);

        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        String vmMorId = targetVm.getMorId();

        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
        DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest()
            .setVmwareHypervisorHostInfo(replicaHostInfo)
            .setVmMorId(vmMorId);
        // The paths the plugin returns become the state that the cleanup reads. If this call
        // throws, the field keeps its earlier value, which on a new instance is the empty list.
        journalDiskPaths = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
        alerter.l7info("vmware.real.time.replication.detach.journal.disks", vmMorId, journalDiskPaths);
      }

      return RunSiteRecoveryActionItemResponse.succeeded();
    } catch (Throwable t) {
      alerter.error(t);
      return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
    }
  }

  @Override
  public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
    RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
    JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
    replicationSourceObject = gr.reattach(replicationSourceObject);
    String targetVid = replicationSourceObject.getTargetVid();
    JobObject jobObject = actionItemContext.getReplicationJobObject();
    Job item = jobObject.getJob();

    try {
      if (item.getStatus() == Job.STATUS.RUNNING &&
          item.getHvType() == CommonConstants.HvType.VMWARE && item.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
        // The target VM, the plugin instance and the host info are built again here, because run()
        // keeps only the disk paths between the two calls.
        VirtualMachine targetVm = InventoryUtils.get(gr, targetVid);
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        VmwareDiscoveryItem replicaDi = realtimeReplicationJobService.getVmwareDiscoveryItem(targetVm);

        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        String vmMorId = targetVm.getMorId();
        // An empty list means run() detached nothing, because its checks failed or it threw before
        // the assignment. In that case no attach request is sent, even though the plugin and host
        // info were already built.
        if (!journalDiskPaths.isEmpty()) {
          RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
          AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
              .setVmwareHypervisorHostInfo(replicaHostInfo)
              .setVmMorId(vmMorId)
              .setDisksPath(journalDiskPaths);
          realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
          alerter.l7info("vmware.real.time.replication.attach.journal.disks", vmMorId, journalDiskPaths);
        }
      }
    } catch (Throwable e) {
      // A failure to attach the disks again is only logged. The cleanup then reports success, so
      // the recovery item's result does not depend on this step.
      alerter.error(e);
    }
    return RunSiteRecoveryActionItemResponse.succeeded();
  }
}
