package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationItem;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.SelectAndLockTransportersIoFilterResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    private TransporterService transporterService;

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private LockService lockService;

    @Autowired
    private EventService eventService;

    @Autowired
    protected ManageTransporterPowerOperation manageTransporterPowerOperation;

    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;

    /**
     * Waits until the target transporters are no longer exclusively locked for journal service
     * deployment, the request is stopped, or 15 minutes have passed.
     *
     * @param request The request
     */
    public void waitForTransporterJournalServiceDeployments(final WaitForTransporterDeploymentsRequest request) {
        // Total milliseconds waited. The loop stops at 900000 ms, which is 90 polls of 10 seconds,
        // or 15 minutes.
        long slept = 0;

        // Retrieving target transporter mappings
        final List<TransporterMapping> transporterMappingList;
        try {
            transporterMappingList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job job = request.getJob();
                    JobOptions jobOptions = (JobOptions) RealtimeReplicationJobService.this.gr.reattach(job.getJobOptions());
                    return (T) RealtimeReplicationJobService.this.gr.reattach(jobOptions.getTransporterMapping());
                }
            });
        } catch (Exception e) {
            // If the mappings cannot be read, the method logs the error and returns at once
            // without waiting.
            alerter.error(e);
            return;
        }

        // Calculating target transporters that need to be watched
        List<Long> transportersThatNeedToWait = new ArrayList<Long>();
        for (TransporterMapping transporterMapping : transporterMappingList) {
            if (transporterMapping.isTargetKind()) {
                TransporterHost th = transporterMapping.getTransporterHost();
                transportersThatNeedToWait.add(th.getId()); // Assuming all target TH deployments should be started
            }
        }

        // Looping until stopped or timed out (15 minutes) or all TH deployments are complete
        while (!request.isStopped() && !transportersThatNeedToWait.isEmpty() && slept < 900000L) {
            try {
                Thread.sleep(10000L); // Sleeping 10 seconds
            } catch (InterruptedException e) {
                alerter.error(e);
            }
            slept += 10000L;

            if (request.isStopped()) {
                break;
            }

            // Checking locks of transporters
            List<TransporterHost> transporterHosts = gr.get(TransporterHost.class, transportersThatNeedToWait);
            transportersThatNeedToWait.clear();

            for (TransporterHost th : transporterHosts) {
                LockedStatus lockStatus = lockService.getLockedStatus(th);
                if (lockStatus.isExclusive()
                        && lockStatus.getLockReasons() != null
                        && lockStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE)) {
                    transportersThatNeedToWait.add(th.getId()); // Not all deployments are complete
                }
            }
        }
    }

    public List<TransporterHost> getVmwareIoFilterDaemonTransporters(VmwareDiscoveryItem di) throws TransporterHostServiceException {
        List<TransporterHost> result = new ArrayList<>();
        try {
            // Only transporter hosts with I/O filter daemon info are candidates.
            Filter filter = Filter.create(
                    FilterCriterion.create("vmwareIoFilterDaemonInfo", FilterCriterion.TYPE.NOT_NULL));
            List<TransporterHost> transporterHosts = gr.getList(TransporterHost.class, filter).getList();
            for (TransporterHost ioFilterDaemonHost : transporterHosts) {
                // Matching by the discovery item of the ESX host the daemon is installed on
                VmwareDiscoveryItem diIoFilterDaemon = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        EsxHost esxHost = (EsxHost) RealtimeReplicationJobService.this.gr.reattach(ioFilterDaemonHost.getVmwareIoFilterDaemonInfo().getEsxHost());
                        return (T)RealtimeReplicationJobService.this.gr.reattach(esxHost.getDiscoveryItem());
                    }
                });
                // Matching is by discovery item id. A null di returns an empty list.
                if (di != null && diIoFilterDaemon != null && di.getId().equals(diIoFilterDaemon.getId())) {
                    result.add(ioFilterDaemonHost);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Locks the I/O filter daemon transporter of the source VM's host and assigns to it
     * a non-job load equal to the number of disks of the source VM.
     *
     * @param sourceObject       jobObject to run
     * @return Selected I/O filter daemon transporter with the allocated load
     * @throws Exception in case of failure
     */
    public SelectAndLockTransportersIoFilterResponse assignTransporterLoadNonJob(JobObject sourceObject) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        TransporterHost ioFilterDaemonTransporter = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(sourceVm.getHost());

        // LOCK transporters needed exclusively
        LockOwner lockOwner = LockOwner.create(Lang.get("service.realtime.replication.transporter.iofilter.daemon.lock.job.run"));
        LockTransporterForProcessingRequest targetRequest = new LockTransporterForProcessingRequest(ioFilterDaemonTransporter, lockOwner, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, false, true, false);
        LockContainer lockContainer = transporterService.lockTransporterForProcessing(targetRequest);
        // If the lock is not granted, the message names the blocking owner when one is known
        // (reason2), otherwise it uses the generic reason1.
        if (!lockContainer.areAllGranted()) {
            BlockingLockInfo blockingLockInfo = lockContainer.getFirstBlockingLockInfo();
            boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
            String key = hasNoBlockingOwner ? "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason2";
            String reason = Lang.get(key, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName());
            alerter.error(reason);
            throw new TransporterSelectionException(reason);
        }
        // The host is reattached after locking so the load map and the result use the current
        // persisted entity.
        ioFilterDaemonTransporter = gr.reattach(ioFilterDaemonTransporter);

        // The requested load is the number of disks of the source VM
        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
        int diskCount = 0;
        // The service instance is closed when the count is done. A VM with no virtual disks
        // requests a load of 0.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, sourceVm);) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(sourceVm.getMorId(), si);
            for (VirtualDevice replicaDevice : vmwareVm.getConfig().getHardware().getDevice()) {
                if (replicaDevice instanceof VirtualDisk) {
                    diskCount++;
                }
            }
        }
        mapLoad.put(ioFilterDaemonTransporter.getId(),
                new LoadDetailsRequestHolder(
                        CollectionUtils.map(
                                TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)
                )
        );


        // Allocating load
        StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return false;
            }
        };

        Job job = gr.reattach(sourceObject.getJob());
        AssignTransporterNonJobLoadRequest loadRequest =
                new AssignTransporterNonJobLoadRequest(
                        mapLoad,
                        11,
                        transportLoadStopListener,
                        new RequestDescription(
                                Lang.get(
                                        "service.realtime.replication.transporter.iofilter.daemon.load.title",
                                        job.getName(),
                                        sourceObject.getName()),
                                sourceObject
                                        .getId()
                        ),
                        false
                );

        AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);

        // A timeout gets its own "load full" message. Any other result that is not SATISFIED is
        // reported with the result value.
        if (loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
            String message = Lang.get("service.realtime.replication.transporter.iofilter.daemon.load.full");
            throw new TransporterSelectionException(message);
        }

        if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
            String message = Lang.get("service.realtime.replication.transporter.iofilter.daemon.load.not.satisfied", loadResponse.getResult());
            throw new TransporterSelectionException(message);
        }

        alerter.l7info(
                "service.realtime.replication.transporter.iofilter.daemon.result",
                new Object[] {
                        job.getName(),
                        PluginDtoHelperService.toPluginType(ioFilterDaemonTransporter).toString()
                }
        );

        // The lock container is passed back with the allocation, so the caller holds both the lock
        // and the allocated load (request id).
        return SelectAndLockTransportersIoFilterResponse.success(
                ioFilterDaemonTransporter,
                null,
                loadResponse.getAllocatedLoad(),
                loadResponse.getRequestId(),
                lockContainer
        );
    }

    protected LockResult lockExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, TransporterServiceException {
        LockResult lockResult = null;
        try {
            // The power-on comes after the lock assertion, so a failed power-on also releases the
            // lock before the error is rethrown.
            lockResult = lockService.lock(LockRequest.exclusive(th, owner, true, lockReason));
            LockUtils.assertLocked(lockResult);
            manageTransporterPowerOperation.powerOn(th);
            return lockResult;
        } catch (Throwable t) {
            // lockResult may contain valid locks in case of concurrency,
            // so the locks granted for this owner are released before rethrowing.
            lockService.unlock(lockResult);
            throw t;
        }
    }

    private ProgressListener createProgressListenerForInstallJournalService() {
        return ProgressListener.create(progress -> {
            try {
                setProgress(null, progress);
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    /**
     * A null event makes this a no-op, so progress is only recorded when an event is supplied.
     */
    private void setProgress(Event event, int progress) throws EventServiceException {
        if (event != null) {
            eventService.updateProgressAndDescription(event, progress, null);
        }
    }

    /**
     * Walks the snapshot tree depth first, keyed by creation time in milliseconds. If two
     * snapshots have the same millisecond, only the first one seen is kept, and the children of
     * the later one are not visited. Both snapTree and each creation time must be non-null.
     */
    private void getAllSnapshots(VirtualMachineSnapshotTree[] snapTree, Map<Long, VirtualMachineSnapshotTree> snapshots) {
        // Collects the snapshot tree recursively, keyed by creation time
        for (VirtualMachineSnapshotTree node : snapTree) {
            long timeInMillis = node.getCreateTime().toGregorianCalendar().getTimeInMillis();
            if (!snapshots.containsKey(timeInMillis)) {
                snapshots.put(timeInMillis, node);
                VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
                if (childTree != null) {
                    getAllSnapshots(childTree, snapshots);
                }
            }
        }
    }

    private RunRealtimeReplicationItem.STATE stopDataCaptureOnVm(final RunJobObjectActionRequest request,
                                                                 final VmwarePlugin plugin,
                                                                 final String journalServiceHost,
                                                                 final byte[] thKey,
                                                                 final byte[] fingerprint) throws Exception {

        final JobObjectRunContext context = request.getContext();
        final JobObject jobObject = gr.reattach((JobObject) context.getSourceObject());
        final VirtualMachine virtualMachine = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // The stop action is performed on the host running the IO filter of the VM
        String sourceHost = getIoFilterHost(virtualMachine);
        // With no I/O filter host or no realtime session there is nothing to stop. The item ends
        // as FINISH without sending any request.
        if (StringUtils.isEmpty(sourceHost)) {
            alerter.l7info("service.realtime.replication.rtr.job.stop.failed.io.filter.host.empty");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }

        final String sessionId = jobObject.getRealtimeSessionId();
        if (sessionId == null) {
            alerter.l7info("service.realtime.replication.rtr.job.stop.failed.session.null");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }

        RealtimeReplicationService.HostDetector hostDetector = getHostDetector(request, jobObject, virtualMachine);

        // The stop action uses the current key pair of the host's transporter because the pair
        // could have changed since the last run
        PreSharedKeyAndFingerprintResponse keyResponse = getPreSharedKeyAndFingerprintOfTransporter(
                gr.reattach(
                        virtualMachine.getHost()
                )
        );

        // Protocol: sending stop command to I/O filter service
        GetRealtimeReplicationServiceRequest getServiceRequest =
                new GetRealtimeReplicationServiceRequest(sourceHost, 33088, keyResponse.getPreSharedKey(), hostDetector, jobObject.getTargetVid(), null);

        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
        alerter.l7info("service.realtime.replication.rtr.job.stop.prepare.send.io.filter", sourceHost);

        // Stop Data Capture
        StopDataCaptureRequest stopRequest = new StopDataCaptureRequest(sessionId, false, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
        StopDataCaptureResponse stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(stopRequest);
        if (!stopDataCaptureResponse.isSuccessful()) {
            // Second attempt: the same session is stopped again with the request flag set to true,
            // over a new service connection to the I/O filter host on port 33088.
            stopRequest = new StopDataCaptureRequest(sessionId, true, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
            getServiceRequest = new GetRealtimeReplicationServiceRequest(sourceHost, 33088, keyResponse.getPreSharedKey(), hostDetector, jobObject.getTargetVid(), null);
            realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
            stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(stopRequest);
            if (!stopDataCaptureResponse.isSuccessful()) {
                // Last resort: the stop is sent to the journal service host on port 33089,
                // authenticated with the transporter key and fingerprint passed in, instead of the
                // I/O filter host's pre-shared key. FAILED is returned only if this attempt also
                // fails.
                getServiceRequest = new GetRealtimeReplicationServiceRequest(journalServiceHost, 33089, jobObject.getTargetVid(), thKey, fingerprint);
                realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
                alerter.l7info("service.realtime.replication.rtr.job.stop.prepare.send.journal.service", journalServiceHost);
                stopRequest = new StopDataCaptureRequest(sessionId, false, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
                stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(stopRequest);
                if (!stopDataCaptureResponse.isSuccessful()) {
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }
            }
        }

        // Null means one of the stop attempts succeeded. FINISH and FAILED are returned only from
        // the early exits and the final failure above.
        return null;
    }

    private RealtimeReplicationService.HostDetector getHostDetector(final RunJobObjectActionRequest request,
                                                                    final JobObject jobObject,
                                                                    final VirtualMachine virtualMachine) {
        RealtimeReplicationService.HostDetector hostDetector = () -> {
            // Inside the lambda, this is the enclosing service, so refreshes from all detectors of
            // this service instance run one at a time. The detector does nothing until the
            // replication service calls it.
            synchronized (this) {
                List<VirtualMachine> virtualMachines = Arrays.asList(virtualMachine);
                try {
                    vmwareDiscoveryService.refresh(virtualMachines, request.getJobObjectRunListener().getProgressListener());
                    // The VM is read again by its source id after the refresh, because the
                    // refreshed inventory data is what gives the current host info.
                    VirtualMachine refreshedSourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                    return getRealtimeReplicationHostInfo(refreshedSourceItem);
                } catch (Exception e) {
                    alerter.error(e);
                    // A failed refresh is logged and reported as no host (null) rather than thrown
                    // to the replication service.
                    return null;
                }
            }
        };
        return hostDetector;
    }

}
