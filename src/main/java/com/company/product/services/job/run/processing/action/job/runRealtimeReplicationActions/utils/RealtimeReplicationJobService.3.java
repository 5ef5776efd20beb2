package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr13;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.nakivo.nbr.controller.execution.ActionException;
import com.nakivo.nbr.controller.execution.StoppedActionException;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;

import java.io.File;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Talks to the realtime replication journal service for job actions, fetches the journal service
 * and IO filter packages, and turns failures into job alarms.
 */
@Service
public class RealtimeReplicationJobService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    private VmwareTransporterSelectionService vmwareTransporterSelectionService;

    @Autowired
    private PluginService pluginService;

    @Autowired
    private PackageStorageService packageStorageService;

    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Returns the transporter manually configured as the target for this source object. Any
     * Throwable is logged and yields null, so callers must check for null.
     */
    public TransporterHost getJournalServiceTransporter(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = gr.reattach(jobObjectRunContext.getJob());
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            return vmwareTransporterSelectionService.getManuallyConfiguredTargetTransporter(sourceObject, job.getJobOptions());
        } catch (Throwable t) {
            alerter.error(t);
        }
        return null;
    }

    /**
     * Asks the journal service on the given transporter for the journal size of this job object's
     * replica VM. The request carries the credentials of the host running the replica, not those
     * of the transporter.
     */
    public GetJournalSizeResponse getJournalSize(SourceObject sourceObject, TransporterHost journalServiceTransporter, String thumbprint) throws Exception {
        // Reattach
        JobObject jobObject = gr.reattach((JobObject)sourceObject);
        VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();

        // A null thumbprint is read from the replica's host; a non-null one is used as given.
        if (thumbprint == null) {
            VmwareService replicaVmwareService = new VmwareService(hostInfo);
            thumbprint = replicaVmwareService.getThumbprint();
        }

        String journalServiceHost = journalServiceTransporter.getHost();

        GetJournalSizeRequest journalSizeRequest = createJournalSizeRequest(targetHostInfo, targetVmMorId, thumbprint);
        // The journal service is reached on fixed port 33089, the same port setConfig uses. The
        // replica's target VID is passed as the uuid, and no host detector is supplied.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
                journalServiceHost, 33089, null,
                jobObject.getTargetVid(), journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
                journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
        return realtimeReplicationService.getJournalSize(journalSizeRequest);
    }

    /**
     * Reattaches the VM and its discovery item inside one read closure so the item is loaded
     * within a live session. Any exception is printed and null is returned.
     */
    public VmwareDiscoveryItem getVmwareDiscoveryItem(final VirtualMachine virtualMachine){
        VmwareDiscoveryItem discoveryItem = null;
        try {
            discoveryItem = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    VirtualMachine vm = gr.reattach(virtualMachine);
                    return gr.reattach(vm.getDiscoveryItem());
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

        return discoveryItem;
    }

    private GetJournalSizeRequest createJournalSizeRequest(VmwareHostInfo hostInfo, String targetVmMorId, String thumbprint) {
        GetJournalSizeRequest request = new GetJournalSizeRequest()
                .setHost(hostInfo.getHost())
                .setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword())
                .setPort(hostInfo.getPort())
                .setMorId(targetVmMorId)
                .setThumbprint(thumbprint);
        // Each request gets a fresh random id; the two builders below do the same.
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    private GetJournalExtentsRequest createGetJournalExtentsRequest(VmwareHostInfo hostInfo, String targetVmMorId, String thumbprint) {
        GetJournalExtentsRequest request = new GetJournalExtentsRequest()
                .setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort())
                .setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword())
                .setThumbprint(thumbprint)
                .setMorId(targetVmMorId);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    private DeleteJournalExtentRequest createDeleteJournalExtent(VmwareHostInfo targetHostInfo, String targetVmMorId, String thumbprint, String journalExtentId) {
        DeleteJournalExtentRequest request = new DeleteJournalExtentRequest()
                .setHost(targetHostInfo.getHost())
                .setPort(targetHostInfo.getPort())
                .setUsername(targetHostInfo.getUsername())
                .setPassword(targetHostInfo.getPassword())
                .setThumbprint(thumbprint)
                .setVmMorId(targetVmMorId)
                .setJournalExtentId(journalExtentId);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    /**
     * Creates a new VMware plugin instance on every call, logging to both the job alerter and the
     * dump alerter.
     */
    private RealtimeReplicationService getRealtimeReplicationService(String host, int port, RealtimeReplicationService.HostDetector hostDetector, String uuid, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        GetRealtimeReplicationServiceRequest getRealtimeServiceRequest = new GetRealtimeReplicationServiceRequest(host, port, preSharedKey, hostDetector, uuid, fingerprint);
        return plugin.getRealtimeReplicationService(getRealtimeServiceRequest);
    }

    /**
     * Sends configInformation tagged with the job object's realtime session id and the current
     * epoch milliseconds. A failed send is logged and returns null; a failure while building the
     * service still throws.
     */
    public SetConfigResponse setConfig(JobObject sourceObject, TransporterHost journalServiceTransporter, String configInformation) throws Exception {
        JobObject jobObject = gr.reattach(sourceObject);
        Long currentTime = System.currentTimeMillis();
        SetConfigRequest setConfigRequest = new SetConfigRequest(jobObject.getRealtimeSessionId(), currentTime, configInformation);
        String journalServiceHost = journalServiceTransporter.getHost();
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();

        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null,
                jobObject.getTargetVid(), preSharedKey, journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
        try {
            return realtimeReplicationService.sendRequest(setConfigRequest);
        } catch (Exception e) {
            alerter.error(e);
        }
        return null;
    }

    /**
     * All three package getters fetch Linux x86_64 packages. The journal service comes as an
     * installer; the two IO filter bundles come as zip archives.
     */
    public File getJournalServiceInstaller() throws PackageStorageException {
        GetPackageRequest request = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_JOURNAL_SERVICE)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
        return packageStorageService.getPackage(request).getPackageFile();
    }

    public File getIoFilterBundleVaio7() throws PackageStorageException {
        GetPackageRequest request = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO7)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_ZIP)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
        return packageStorageService.getPackage(request).getPackageFile();
    }

    public File getIoFilterBundleVaio8() throws PackageStorageException {
        GetPackageRequest request = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO8)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_ZIP)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
        return packageStorageService.getPackage(request).getPackageFile();
    }

    /**
     * Returns true when the newest journal extent already has a reference id. Also returns true
     * after a replica snapshot is taken and its name is saved as that id. Returns false when the
     * extent could not be read. Throws FeatureNotSupportedException before any plugin work if
     * targetVid is not a virtual machine.
     */
    public boolean handleSaveReferencePoint(String targetVid, TransporterHost journalServiceTransporter) throws Throwable {
        boolean isSuccess = false;
        SourceItem targetVm = (SourceItem) InventoryUtils.getExisting(gr, targetVid);
        if (!(targetVm instanceof VirtualMachine)) {
            throw new FeatureNotSupportedException(Lang.get("service.realtime.replication.stop.data.capture.source.item.error"));
        }
        String journalServiceHost = journalServiceTransporter.getHost();
        byte[] keyInBytes = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        try {
            JournalExtent latestJournalExtent = null;
            try {
                latestJournalExtent = getLatestJournalExtent((VirtualMachine) targetVm, journalServiceTransporter);
                // Extent details take precedence over the listed extent; an unsuccessful details
                // response keeps the listed one.
                GetJournalExtentDetailsResponse journalExtentDetailResponse = getJournalExtentDetailsResponse((VirtualMachine) targetVm, latestJournalExtent, journalServiceTransporter);
                if (journalExtentDetailResponse.isSuccessful()) {
                    latestJournalExtent = journalExtentDetailResponse.getJournalExtent();
                }
                if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    // Reference point already exists
                    return true;
                }
                // Reference point wasn't created yet, need to save it
            } catch (Exception e) {
                // Errors here are only logged. If the listed extent was already obtained, a
                // reference point is still created from it. Otherwise it stays null and the method
                // returns false.
                alerter.error(e);
            }
            if (latestJournalExtent != null) {
                // The snapshot is taken first because its name becomes the reference id written to
                // the extent.
                String snapshotName = createSnapshotOnReplica(targetVid, plugin);
                latestJournalExtent.setRefId(snapshotName);
                saveReferencePointToJournalExtent(plugin, (VirtualMachine)targetVm, journalServiceHost, latestJournalExtent, keyInBytes, journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
                isSuccess = true;
            }

        }  finally {
            // The journal is closed on every exit, including the early return of true. Close
            // errors are swallowed so they cannot replace the result or an exception already
            // propagating.
            try {
                doCloseJournal(plugin, (VirtualMachine)targetVm, journalServiceTransporter);
            } catch (Exception e){

            }
        }
        return isSuccess;
    }

    /**
     * Raises at most one alarm for a RealtimeReplicationJobException: the API error code picks a
     * specific event in the switch, and the generic error18 fallback runs only when none was
     * picked. Any other throwable except StoppedActionException always raises error18 with its
     * message. The source item must be a VirtualMachine, or the cast throws ClassCastException.
     */
    public void handleAlertFromConnectionErrorCode(Throwable th, boolean isJournalService,boolean isReplication, SourceObject sourceObject, Job job) {
        BasicEvent event = null;
        if (th instanceof RealtimeReplicationJobException) {
            RealtimeReplicationJobException ex = (RealtimeReplicationJobException) th;
            if (ex.getApiError() != null) {
                Constants.ERROR error = ex.getApiError();
                // During replication, connection-level errors map to the journal service stop
                // event or the source IO filter stop event. Otherwise they map to the
                // not-established event. Every other code becomes error18 carrying the numeric
                // code.
                switch (error) {
                    case CONNECTION_TIMEOUT:
                    case CONNECTION_REFUSED:
                    case NO_RESPONSE:
                    case CONNECTION_ERROR:
                        if (isReplication) {
                            if(isJournalService){
                                alerter.l7error("vmware.event.real.time.replication.rtr14.journal.service.stop.text");
                                event = new EventRtr14(sourceObject.getName());
                                alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
                            }else{
                                alerter.l7error("vmware.event.real.time.replication.rtr13.source.iofilter.service.stop.text");
                                event = new EventRtr13(sourceObject.getName());
                                alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
                            }
                        } else {
                            alerter.l7error("vmware.event.real.time.replication.rtrf3.journal.service.not.established.text");
                            event = new EventRtrf3(sourceObject.getName());
                            alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
                        }
                        break;
                    default:
                        String reason = Lang.get("service.realtime.replication.error18", error.getCode());
                        Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
                                ((VirtualMachine) sourceItem).getHvType(),
                                sourceObject.getSourceVid());
                        event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
                        alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
                        break;
                }
            }
        }

        // This check and the STOPPED message check below run after the switch has already raised
        // its alarm, so they only suppress the fallback alarm.
        if (th instanceof StoppedActionException){
            //do nothing if job is stopped by user
            return;
        }

        if (th instanceof RealtimeReplicationJobException){
            // A user stop carried inside this exception is recognised only by its message matching
            // the STOPPED failure reason.
            if (ActionException.FailureReason.STOPPED.getMessage().equals(th.getMessage())){
                //do nothing if job is stopped by user
                return;
            }
            // The event is non-null only when the switch above has already called alarmError for
            // this throwable.
            if (event != null){
                //do not duplicate event
            }else {
                String reason = Lang.get("service.realtime.replication.error18", th.getMessage());
                Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
                        ((VirtualMachine) sourceItem).getHvType(),
                        sourceObject.getSourceVid());
                event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
                alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
            }
        }else {
            String reason = Lang.get("service.realtime.replication.error18", th.getMessage());
            Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
                    ((VirtualMachine) sourceItem).getHvType(),
                    sourceObject.getSourceVid());
            event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
            alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
        }
    }
}
