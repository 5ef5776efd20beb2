package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.ReplicaExclusiveLock;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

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
    private PluginService pluginService;

    @Autowired
    private LockService lockService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private EsxHostService esxHostService;

    /**
     * This counter is shared by every collection this service runs and is never reset, so log file
     * names stay unique across calls.
     */
    private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);

    /**
     * Only real-time replication jobs are handled; any other job type returns without doing
     * anything. Errors are logged and never rethrown.
     */
    public void deleteJournal(final Job job){
        if (Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())){
            try {
                // The job and its objects are reattached inside a read closure so the object list
                // can be loaded in a session.
                List<JobObject> jobObjects = (List) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        Job jobLocal = (Job) gr.reattach(job);
                        List<JobObject> jobObjects = gr.reattach(jobLocal.getObjects());
                        return (T) gr.reattach(jobObjects);
                    }
                });
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
                // Each job object gets its own try block, so a failure on one is logged and the
                // rest are still processed.
                for (JobObject jobObject : jobObjects){
                    try {
                        jobObject = gr.reattach(jobObject);

                        TransporterHost journalServiceTransporter = detectJournalServiceTransporter(jobObject.getSourceVid());
                        String journalServiceHost = journalServiceTransporter == null ? null : journalServiceTransporter.getHost();

                        // Objects without a target VM have no journal to delete and are skipped.
                        if (jobObject.getTargetVid() == null) {
                            continue;
                        }

                        SourceItem obj = (SourceItem) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                        if (!(obj instanceof VirtualMachine)) {
                            throw new FeatureNotSupportedException(Lang.get("service.realtime.replication.stop.data.capture.source.item.error"));
                        }
                        String requestId = UUID.randomUUID().toString();

                        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, (VirtualMachine) obj);

                        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
                        String vmMorId = targetVmInfo.getMorId();

                        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem((VirtualMachine)obj);
                        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
                        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
                        String thumbprint = replicaVmwareService.getThumbprint();
                        // The request carries the credentials of the target VM's host and the
                        // thumbprint reported by the replica discovery item's service.
                        DeleteJournalRequest request = new DeleteJournalRequest(targetHostInfo.getHost(),
                                targetHostInfo.getPort(), targetHostInfo.getUsername(), targetHostInfo.getPassword(), thumbprint, vmMorId);
                        request.setId(requestId);
                        DeleteJournalResponse response = null;
                        if (journalServiceHost != null){
                            byte[] preSharedKey = journalServiceTransporter == null ? null : journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
                            byte[] fingerprintByKey = journalServiceTransporter == null ? null : journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes();
                            RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, obj == null ? null : InventoryTypeService.toVid(obj),
                                    preSharedKey, fingerprintByKey);
                            response = realtimeReplicationService.sendRequest(request);
                        }

                        // This fallback runs when no journal service host was found, or when the
                        // delete request returned a response that was not successful. A null
                        // response from a known host skips it.
                        if (journalServiceHost == null || (response != null && !response.isSuccessful())){
                            com.vmware.vim25.mo.VirtualMachine replicaVmwareVm = Vm.newObject(vmMorId, replicaVmwareService);
                            List<String> journalDiskPaths = new ArrayList<>();
                            VirtualDevice[] devices = replicaVmwareVm.getConfig().getHardware().getDevice();
                            for (VirtualDevice device : devices){
                                if (device instanceof VirtualDisk){
                                    // The cast expects flat version 2 backing. Any other backing
                                    // type throws ClassCastException, which ends the work for this
                                    // job object through the catch below.
                                    VirtualDiskFlatVer2BackingInfo backingInfo = ((VirtualDiskFlatVer2BackingInfo)(device.getBacking()));
                                    if (RealtimeReplicationUtils.isJournalDisk(backingInfo.getFileName())){
                                        journalDiskPaths.add(backingInfo.getFileName());
                                    }
                                }
                            }
                            // Journal disks are reattached only when fewer than four are found.
                            // Each of the four names is added unless that exact string is already
                            // in the list of backing file names, and each is prefixed with the
                            // VM's folder taken from config.files.vmPathName.
                            if (journalDiskPaths.isEmpty() || journalDiskPaths.size() < 4) {
                                List<String> journalDiskPathsToAttach = new ArrayList<>();
                                String vmPath = FilenameUtils.getPath((String) replicaVmwareVm.getCurrentProperty("config.files.vmPathName"));
                                if (!journalDiskPaths.contains("journal.vmdk")) {
                                    journalDiskPathsToAttach.add(vmPath + "journal.vmdk");
                                }
                                if (!journalDiskPaths.contains("block.vmdk")) {
                                    journalDiskPathsToAttach.add(vmPath + "block.vmdk");
                                }
                                if (!journalDiskPaths.contains("frame.vmdk")) {
                                    journalDiskPathsToAttach.add(vmPath + "frame.vmdk");
                                }
                                if (!journalDiskPaths.contains("index.vmdk")) {
                                    journalDiskPathsToAttach.add(vmPath + "index.vmdk");
                                }
                                // The fallback attach goes through the plugin's own service rather
                                // than the journal service host.
                                RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                                AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
                                        .setVmwareHypervisorHostInfo(replicaHostInfo)
                                        .setVmMorId(vmMorId)
                                        .setDisksPath(journalDiskPathsToAttach);
                                realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
                                alerter.l7info("vmware.real.time.replication.attach.journal.disks", new Object[]{vmMorId, journalDiskPathsToAttach});
                            }
                        }
                    } catch (Exception e){
                        alerter.error(e);
                    }
                }
            } catch (Exception e){
                alerter.error(e);
            }
        }
    }

    /**
     * Queries the journal service for a replica's recovery points within an optional time window,
     * one page at a time. It throws JobServiceException when the replica VM is missing, the lock
     * is unavailable or the request fails.
     */
    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(final String journalServiceHost, byte[] preSharedKey, byte[] fingerprint, String replicaVid, Long startTime, Long endTime,
                                         int startCount, int itemCount, int sortOrder) throws JobServiceException {
        RealtimeRecoveryPointResponseDto result = new RealtimeRecoveryPointResponseDto();
        VirtualMachine replicaVm = (VirtualMachine)InventoryUtils.get(gr, replicaVid);
        if (replicaVm == null){
            throw new JobServiceException(Lang.get("service.realtime.replication.replica.vm.is.null"));
        }

        // The replica is locked exclusively for the whole query. If the lock cannot be taken, the
        // LockException becomes a JobServiceException and nothing is sent.
        ReplicaExclusiveLock lock = ReplicaExclusiveLock.createLock(lockService, replicaVm,
                LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN,
                LockOwner.create(Lang.get("service.realtime.replication.replica.exclusive.service.lock")));
        try {
            lock.lock();
        } catch (LockException e) {
            throw new JobServiceException(e.getMessage());
        }

        try {
            final GetJournalRecoveryPointsRequest request = new GetJournalRecoveryPointsRequest();
            VmwareDiscoveryItem sourceDi = replicaVm.getDiscoveryItem();

            VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);
            VmwareService vmService = new VmwareService(sourceHostInfo);

            String vmMorId = replicaVm.getMorId();
            String thumbprint = vmService.getThumbprint();

            // A time bound of zero means no bound. It is sent as null and also reported back as
            // null in the result.
            if(startTime == 0)
                startTime = null;
            if(endTime == 0)
                endTime = null;

            request.setHost(sourceDi.getHost()).setPort(sourceDi.getPort())
                            .setUsername(sourceDi.getUsername()).setPassword(sourceDi.getPassword())
                            .setThumbprint(thumbprint).setVmMorId(vmMorId)
                            .setStartTime(startTime).setEndTime(endTime)
                            .setStartCount(startCount).setItemCount(itemCount)
                            .setSortAscending(sortOrder);

            // The replica's real-time session id is set apart from the chained setters above.
            request.setSessionId(replicaVm.getRealtimeSessionId());
            RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, replicaVm == null ? null : InventoryTypeService.toVid(replicaVm),
                    preSharedKey, fingerprint);
            GetJournalRecoveryPointResponse response = realtimeReplicationService.getJournalRecoveryPoint(request);

            if (response == null){
                throw new Exception(Lang.get("service.realtime.replication.recovery.point.failed"));
            }

            if (!response.isSuccessful()) {
                throw new RealtimeReplicationJobException(response);
            }

            List<JournalRecoveryPoint> rpList = response.getJournalRecoveryPointList();

            result.setRealtimeRecoveryPointDtoList(DtoHelperService.createRealtimeRecoveryPointDtos(rpList));
            result.setTotalCount(response.getTotalCount());
            result.setStartTime(startTime);
            result.setEndTime(endTime);
            result.setReplicaVid(replicaVid);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Collects logs from every ESX host in the cluster of each IO filter. It returns null on any
     * exception, after deleting files already written.
     */
    public CollectLogResponse collectSourceIOFilterLogs(ProgressListener progressListener){
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            File tempFolder = storageFolderService.getTempFolder();
            List<IoFilter> ioFilters = gr.getAll(IoFilter.class);
            collectedLogHolder = new ArrayList<>();
            for (IoFilter ioFilter : ioFilters){
                Cluster cluster = ioFilter.getCluster();
                List<EsxHost> esxHostList = esxHostService.getByCluster(cluster);
                for (EsxHost esxHost : esxHostList){
                    // The pre-shared key and fingerprint are looked up per host from the
                    // reattached host entity.
                    PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(esxHost));
                    collectedLogHolder.add(collect(tempFolder, esxHost.getHostname(), true, progressListener, response.getPreSharedKey(), response.getFingerprint()));
                    // The stop check comes after each host's log is collected, so the current host
                    // always finishes first. The break leaves only the host loop.
                    if(progressListener != null && progressListener.isStopped()) {
                        doCleanup = true;
                        break;
                    }
                }
            }
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            // Cleanup runs both when the listener stops the collection and when an exception
            // occurs. When stopped, the response built from these holders is still returned, but
            // their files are deleted here.
            if(doCleanup && collectedLogHolder != null) {
                for(CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    /**
     * Collects logs from every transporter that supports the journal service. It returns null on
     * any exception, after deleting files already written.
     */
    public CollectLogResponse collectJournalServiceLogs(ProgressListener progressListener){
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        // The tenant id is read once, before the loop, and used only in the warning for
        // inaccessible transporters.
        String tid = MultitenancyInfoService.getTenantIdentifier();
        try {
            List<TransporterHost> transporters = gr.getAll(TransporterHost.class);
            transporters = collectTransporterHasJournalService(transporters);
            collectedLogHolder = new ArrayList<>();
            File tempFolder = storageFolderService.getTempFolder();
            for(TransporterHost th : transporters) {
                // Inaccessible transporters are skipped with a warning and get no holder in the
                // response.
                if (th.getState().isInaccessible()) {
                    alerter.l7warn("services.support.bundle.inaccessible.transporter.logs", new Object[]{tid, th.getName()});
                } else {
                    collectedLogHolder.add(collect(tempFolder, th.getHost(), false, progressListener, th.getRuntimeInfo().getKeyInBytes(), th.getRuntimeInfo().getFingerprintInBytes()));
                    if(progressListener != null && progressListener.isStopped()) {
                        doCleanup = true;
                        break;
                    }
                }
            }
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            if(doCleanup && collectedLogHolder != null) {
                for(CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    /**
     * Keeps only the transporters whose runtime info reports journal service support, in their
     * original order.
     */
    private List<TransporterHost> collectTransporterHasJournalService(List<TransporterHost> transporters){
        List<TransporterHost> result = new ArrayList<>();
        for(TransporterHost transporterHost : transporters){
            if (transporterHost.getRuntimeInfo().isJournalServiceSupport()){
                result.add(transporterHost);
            }
        }
        return result;
    }

    /**
     * Never throws. On failure the error is logged and a holder with a null file is returned, so
     * the host still appears in the response.
     */
    private CollectLogResponse.CollectedFileHolder collect(File tempFolder, String host, boolean isSource, ProgressListener progressListener, byte[] preSharedKey, byte[] fingerprint){
        CollectLogResponse.CollectedFileHolder response;
        try {
            File result = callGetLog(tempFolder, host, isSource, progressListener, preSharedKey, fingerprint);
            response = new CollectLogResponse.CollectedFileHolder(host, result);
        } catch (Throwable t) {
            alerter.error(t);
            response = new CollectLogResponse.CollectedFileHolder(host, null);
        }
        return response;
    }

    /**
     * Returns null without sending anything if the listener has already stopped. It also returns
     * null when the response lacks a file name or data, or when the request fails.
     */
    private File callGetLog(File tempFolder, String host, boolean isSource, ProgressListener progressListener, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        GetLogRequest getLogRequest = new GetLogRequest();
        getLogRequest.setId(UUID.randomUUID().toString());
        // Source hosts are reached on port 33088 without a fingerprint. Journal service
        // transporters are reached on port 33089 with the fingerprint.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(host, isSource ? 33088 : 33089, null, null,
                preSharedKey, isSource ? null : fingerprint);
        try {
            if (progressListener != null && progressListener.isStopped()) {
                alerter.warn("Stop listener is called. So don't wait the result from API");
                return null;
            }
            GetLogResponse result = realtimeReplicationService.sendRequest(getLogRequest);

            if (result.getFileName() != null && result.getData() != null){
                File result_log = new File(tempFolder, host + "_" + FILE_COUNTER.incrementAndGet() + "_" + FilenameUtils.getName(result.getFileName()));
                // A write failure is only logged, and the file is still returned even though its
                // content may be partial.
                try (FileOutputStream fileOutputStream = new FileOutputStream(result_log)){
                    // The payload arrives Base64-encoded and is written to disk as decoded bytes.
                    byte[] data = Base64.decodeBase64(result.getData());
                    fileOutputStream.write(data);
                } catch (IOException ex) {
                    alerter.error(ex);
                }
                return result_log;
            } else {
                alerter.error("Result get Log is null of host: " + host);
                return null;
            }

        } catch (Exception ex){
            alerter.error(ex);
            return null;
        }
    }

}
