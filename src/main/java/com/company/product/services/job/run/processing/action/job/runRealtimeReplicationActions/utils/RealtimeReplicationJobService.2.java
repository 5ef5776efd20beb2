package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr22;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr23;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr5;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Builds connections to the IO filter daemon on the source ESX host and to the journal service on
 * a transporter, and sends real-time replication requests through them.
 */
@Service
public class RealtimeReplicationJobService {

  @Autowired
  private GenericResolver gr;
  @Autowired
  @Qualifier("AlerterJobs")
  private Alerter alerter;
  @Autowired
  private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
  @Autowired
  private VmwareDiscoveryService vmwareDiscoveryService;
  @Autowired
  private PluginService pluginService;

  public PrepareTestFailoverResponse prepareTestFailover(final VirtualMachine sourceVm, JobObject jobObject, TransporterHost journalServiceTransporter)
          throws Exception {
    String sessionId = jobObject.getRealtimeSessionId();

    String ioFilterHost = getIoFilterHost(sourceVm);

    alerter.l7info("service.realtime.replication.prepare.test.failover.iofilter", ioFilterHost);

    // Lets the replication service re-resolve the IO filter host. It refreshes discovery for the
    // source VM, reloads it, and builds fresh host info. Failures are logged and reported as null
    // rather than thrown.
    RealtimeReplicationService.HostDetector hostDetector = () -> {
      List<VirtualMachine> virtualMachines = Arrays.asList(sourceVm);
      try {
        vmwareDiscoveryService.refresh(virtualMachines, null);
        VirtualMachine sourceItem = gr.get(VirtualMachine.class, sourceVm.getId());
        return getRealtimeReplicationHostInfo(sourceItem);
      } catch (Exception e) {
        alerter.error(e);
        return null;
      }
    };
    PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceVm).getHost());
    GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(ioFilterHost, 33088, response.getPreSharedKey(),
            hostDetector, "SourceVM-" + InventoryTypeService.toVid(sourceVm), null);

    PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
    // A new plugin instance is created for every call, with logging routed to the job alerter.
    final VmwarePlugin vplugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

    RealtimeReplicationService realtimeIoFilterDaemonService = vplugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);

    // A transporter with no runtime info yields a null key for the security token. The token is
    // bound to the prepare-test-failover command value.
    PrepareTestFailoverRequest prepareTestFailoverRequest = new PrepareTestFailoverRequest(sessionId,
            RealtimeReplicationUtils.createSecurityToken(journalServiceTransporter.getRuntimeInfo() == null ? null : journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), Constants.COMMAND.PREPARE_TEST_FAILOVER.getValue()));

    /**
     * send request
     */
    return realtimeIoFilterDaemonService.sendRequest(prepareTestFailoverRequest);
  }

  public CleanupTestFailoverResponse cleanupTestFailover(final VirtualMachine sourceVm, String sessionId, TransporterHost journalServiceTransporter)
          throws Exception {
    String ioFilterHost = getIoFilterHost(sourceVm);
    alerter.l7info("service.realtime.replication.cleanup.test.failover.iofilter", ioFilterHost);
    RealtimeReplicationService.HostDetector hostDetector = () -> {
      List<VirtualMachine> virtualMachines = Arrays.asList(sourceVm);
      try {
        vmwareDiscoveryService.refresh(virtualMachines, null);
        VirtualMachine sourceItem = gr.get(VirtualMachine.class, sourceVm.getId());
        return getRealtimeReplicationHostInfo(sourceItem);
      } catch (Exception e) {
        alerter.error(e);
        return null;
      }
    };
    PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceVm).getHost());
    GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(ioFilterHost, 33088, response.getPreSharedKey(),
            hostDetector, "SourceVM-" + InventoryTypeService.toVid(sourceVm), null);

    PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
    final VmwarePlugin vplugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

    RealtimeReplicationService realtimeIoFilterDaemonService = vplugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);

    // The token here is bound to the cleanup command. The transporter's runtime info is read
    // without a null check.
    CleanupTestFailoverRequest cleanupTestFailoverRequest = new CleanupTestFailoverRequest(sessionId,
            RealtimeReplicationUtils.createSecurityToken(journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), Constants.COMMAND.CLEANUP_TEST_FAILOVER.getValue()));

    /**
     * send request
     */
    return realtimeIoFilterDaemonService.sendRequest(cleanupTestFailoverRequest);
  }

  public GetSessionStatusResponse getSessionStatus(final JobObject jobObject, final VirtualMachine sourceItem, ProgressListener progressListener) throws Exception {
    GetSessionStatusRequest getSessionStatusRequest = new GetSessionStatusRequest(jobObject.getRealtimeSessionId());

    // Each status request gets its own random id.
    getSessionStatusRequest.setId(UUID.randomUUID().toString());
    String ioFilterHost = getIoFilterHost(sourceItem);

    // Same re-resolution as for test failover, but the reloaded VM is looked up by the job
    // object's source vid and discovery reports progress to the caller's listener.
    RealtimeReplicationService.HostDetector hostDetector = () -> {
      List<VirtualMachine> virtualMachines = Arrays.asList(sourceItem);
      try {
        vmwareDiscoveryService.refresh(virtualMachines, progressListener);
        VirtualMachine sourceItem1 = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        return getRealtimeReplicationHostInfo(sourceItem1);
      } catch (Exception e) {
        alerter.error(e);
        return null;
      }
    };
    PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceItem).getHost());
    RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(ioFilterHost, 33088, hostDetector,
            jobObject.getTargetVid(), response.getPreSharedKey(), null);

    return realtimeReplicationService.sendRequest(getSessionStatusRequest);
  }

  /**
   * For a standalone ESX host, the address comes from its discovery item rather than the host's
   * inventory name. The reattach needs a read session, hence the closure.
   */
  public String getIoFilterHost(final VirtualMachine sourceItem) throws Exception {
    return gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T>T execute() {
        VirtualMachine sourceItemLocal = gr.reattach(sourceItem);
        String ioFilterHost = sourceItemLocal.getHost().getName();
        if (sourceItemLocal.getHost().isStandalone()) {
          ioFilterHost = sourceItemLocal.getDiscoveryItem().getHost();
        }
        return (T) ioFilterHost;
      }
    });
  }

  /**
   * Resolves the IO filter host of the source VM together with the pre-shared key of its ESX host.
   */
  public RealtimeReplicationHostInfo getRealtimeReplicationHostInfo(final VirtualMachine sourceItem) throws Exception {
    return gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T>T execute() {
        VirtualMachine sourceItemLocal = gr.reattach(sourceItem);
        EsxHost host = sourceItemLocal.getHost();
        String ioFilterHost = host.getName();
        if (host.isStandalone()) {
          ioFilterHost = sourceItemLocal.getDiscoveryItem().getHost();
        }

        byte[] preSharedKey;
        /**
         * Get host pre-shared key
         */
        try {
          PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceItem.getHost()));
          preSharedKey = response.preSharedKey;
        } catch (Exception e) {
          // The closure's execute cannot throw checked exceptions, so a failure to read the key is
          // rethrown unchecked and surfaces from readAndReturn.
          throw new RuntimeException(e);
        }

        return (T) new RealtimeReplicationHostInfo(ioFilterHost, 33088, preSharedKey, null);
      }
    });
  }

  /**
   * Returns false and raises an alarm when the source VM is not found or inaccessible. If the
   * source is fine, a replica that does not exist at all still passes. Only an existing replica in
   * a not-found or inaccessible state fails the check.
   */
  public boolean checkStatusSourceVmAndReplicaVm(final JobObject sourceObject) {
    final SourceItem sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
    if (sourceItem.getCondition().isNotFound() || sourceItem.getCondition().isInaccessible()) {
      BasicEvent event = new EventRtr22(sourceObject.getJob(), sourceItem, sourceItem.getCondition());
      alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
      return false;
    } else {
      VirtualMachine targetVm = InventoryUtils.get(gr, sourceObject.getTargetVid());
      if (targetVm != null && (targetVm.getCondition().isNotFound() || targetVm.getCondition().isInaccessible())) {
        BasicEvent event = new EventRtr23(sourceObject.getJob(), targetVm, sourceItem);
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
        return false;
      }
    }
    return true;
  }

  public GetCurrentRpoResponse updateCurrentRpo(JobObject sourceObject, TransporterHost journalServiceTransporter, boolean isUpdated, String thumbprint)
          throws Exception {
    JobObject jobObject = gr.reattach(sourceObject);
    VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());

    VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
    VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
    VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
    final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
    final String targetVmMorId = targetVmInfo.getMorId();


    // A thumbprint supplied by the caller is reused. Only when it is null is it fetched from the
    // replica's host, which needs a connection to that host.
    if (null == thumbprint) {
      VmwareService replicaVmwareService = new VmwareService(hostInfo);
      thumbprint = replicaVmwareService.getThumbprint();
    }

    byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();

    // The journal service is reached on the transporter host with both its key and fingerprint. No
    // host detector is given, so this connection is not re-resolved.
    RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
      journalServiceTransporter.getHost(),
      33089,
      null,
      sourceObject.getTargetVid(),
      preSharedKey,
      journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()
    );
    GetCurrentRpoRequest getCurrentRpoRequest = createGetCurrentRpoRequest(targetHostInfo, targetVmMorId, thumbprint);

    GetCurrentRpoResponse response = realtimeReplicationService.sendRequest(getCurrentRpoRequest);

    if(null != response && response.isSuccessful()) {
      // A successful response with no RPO counts as 0, so the comparison below works with a plain
      // int.
      Integer rpoNew = response.getRpo() == null ? 0 : response.getRpo();
      // Reattached again after the remote call so that the save below writes to a current entity.
      jobObject = gr.reattach(jobObject);
      VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
      // The replica can vanish between the request and this reload. The response is then returned
      // without saving any RPO.
      if(null == targetVm) {
        return response;
      }

      int rpoOld = targetVm.getRpo() == null ? 0 : targetVm.getRpo();
      Integer rpo = getRpo(jobObject);
      // Fires only when the RPO has just dropped from above the job's objective to below it. For
      // example, with objective 300, stored 400 and reported 120, this holds. With the stored
      // value 0, because it was null or never set, it never holds for a non-negative objective.
      if (rpoNew < rpo && rpo < rpoOld) {
        // When the caller has not yet confirmed an update, the sub-objective value is logged and
        // stored as 0 instead of the reported figure. When it has, the reported value is kept and
        // a warning is raised.
        if(!isUpdated) {
          alerter.l7info("service.realtime.replication.rpo.real.value.rollback", rpoNew);
          rpoNew = 0;
        } else {
          // Raises EventRtr5 only if no undismissed one already exists for this job, so repeated
          // polls do not stack duplicate warnings.
          if (!alerter.existNotDismissed(jobObject.getJob(), EventRtr5.class)) {
            BasicEvent event = new EventRtr5(localReplicaVm.getName());
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
          }
        }
      }

      targetVm.setRpo(rpoNew);
      gr.save(targetVm);
    }

    return response;
  }

  private int getRpo(JobObject sourceObject) throws Exception {
    final JobObject finalJobObject = sourceObject;
    RealtimeReplicationJobRetention realtimeReplicationJobRetention =
      gr.readAndReturn(new ExecuteAndReturnClosure() {
          @Override
          public <T>T execute() {
            Job job = gr.reattach(finalJobObject.getJob());
            JobOptions jobOptions = gr.reattach(job.getJobOptions());
            return (T) gr.reattach(jobOptions.getRealtimeReplicationJobRetention());
          }
      });

    int rpo = realtimeReplicationJobRetention.getRecoveryPointObjective() == null ? 0 : realtimeReplicationJobRetention.getRecoveryPointObjective();
    RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoType = realtimeReplicationJobRetention.getRecoveryPointObjectiveType();
    // A MINUTE objective is multiplied by 60, so 5 becomes 300. Any other type is returned as
    // stored, and a null objective gives 0.
    if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoType)) {
      rpo *= 60;
    }
    return rpo;
  }

  private GetCurrentRpoRequest createGetCurrentRpoRequest(VmwareHostInfo hostInfo, String targetVmMorId, String thumbprint) {
      GetCurrentRpoRequest getCurrentRPORequest = new GetCurrentRpoRequest()
      .setHost(hostInfo.getHost())
      .setPort(hostInfo.getPort())
      .setUsername(hostInfo.getUsername())
      .setPassword(hostInfo.getPassword())
      .setVmMorId(targetVmMorId)
      .setThumbprint(thumbprint);
      return getCurrentRPORequest;
  }

  private GetJournalExtentDetailsRequest createJournalExtentDetailsRequest(VmwareHostInfo hostInfo, String vmMorId, String thumbprint, String journalExtendId) {
    GetJournalExtentDetailsRequest request = new GetJournalExtentDetailsRequest().setHost(hostInfo.getHost()).setUsername(hostInfo.getUsername())
      .setPassword(hostInfo.getPassword()).setPort(hostInfo.getPort())
      .setMorId(vmMorId).setJournalExtentId(journalExtendId).setThumbprint(thumbprint);
    request.setId(UUID.randomUUID().toString());
    return request;
  }

  public JournalExtent getLatestJournalExtent(final VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
    GetJournalExtentsResponse response = getJournalExtents(replicaVm, journalServiceTransporter);

    if (response.isSuccessful()) {
        List<JournalExtent> journalExtentList = response.getJournalExtentList();

        if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
          throw new RealtimeReplicationJobException("Internal error", Lang.get("vmware.real.time.replication.journal.extent.list.null"));
        }

        // The last entry of the returned list is taken as the latest extent. An empty or null list
        // is reported as an internal error.
        return journalExtentList.get(journalExtentList.size() - 1);
    } else {
        // An unsuccessful response is turned into a job exception carrying that response.
        throw new RealtimeReplicationJobException(response);
    }
  }

  /**
   * The target VM info and the thumbprint are read from the replica's own host, which the journal
   * service uses to reach the replica.
   */
  public GetJournalExtentsResponse getJournalExtents(final VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
    final RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
      journalServiceTransporter.getHost(),
      33089,
      null,
      replicaVm == null ? null : InventoryTypeService.toVid(replicaVm),
      journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
      journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()
    );

    VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
    final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
    final String targetVmMorId = targetVmInfo.getMorId();

    VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);

    VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);

    VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
    String thumbprint = replicaVmwareService.getThumbprint();

    alerter.l7info("service.realtime.replication.prepare.journal.extent");

    GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo, targetVmMorId, thumbprint);

    /**
     * send request
     */
    return realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
  }
}
