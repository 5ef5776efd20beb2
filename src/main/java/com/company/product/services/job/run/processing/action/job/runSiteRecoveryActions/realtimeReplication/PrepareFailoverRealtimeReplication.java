/*
 * Prepares a replica VM for a site recovery failover driven by realtime replication. If the
 * replication job is not running for the source VID, it only snapshots the target VM. Otherwise it
 * prepares a test failover through the journal service transporter and fetches journal extents for
 * REAL_TIME_REPLICATION jobs. It then detaches the replica's journal disks and keeps their paths
 * in journalDiskPaths, snapshots the replica, saves that snapshot as the newest extent's reference
 * point, and closes the journal. The snapshot name is stored as the item's temporary snapshot id.
 * runCleanupAfterMainRun reads that id and journalDiskPaths to revert, destroy or keep the
 * snapshot and to reattach or defer the disks.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.snapshot.SnapshotService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scoped, so each bean lookup gets its own instance and its own journalDiskPaths, which
 * is only filled by run on that same instance.
 */
@SuppressWarnings("Duplicates")
@Component("SiteRecoveryPrepareFailoverRealtimeReplication")
@Scope("prototype")
public class PrepareFailoverRealtimeReplication extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private JobService jobService;
    @Autowired
    protected SnapshotService snapshotService;
    @Autowired
    private JobExecutionService jobExecutionService;

    /**
     * Paths returned when run detaches the journal disks; it stays empty until then, and cleanup
     * hands it on to reattach the disks or to the test cleanup info.
     */
    List<String> journalDiskPaths = new ArrayList<>();

    /**
     * Returns skipped, succeeded or failed. Any Throwable on the main path is logged, runs
     * runCleanupAfterMainRun and is returned as failed(t). The early failures for a missing
     * session id, a failed test failover or an empty extent list return without running cleanup.
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
            replicationSourceObject = gr.reattach(replicationSourceObject);
            Job rtrJob = gr.reattach(replicationSourceObject.getJob());
            // The running check covers only this object's source VID, and its result picks between
            // the snapshot-only path and the journal path.
            boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(rtrJob, CollectionUtils.arl(replicationSourceObject.getSourceVid()));
            String targetVid = replicationSourceObject.getTargetVid();
            VirtualMachine targetVm = InventoryUtils.get(gr, targetVid);
            // With replication stopped there is no journal to prepare or detach, so a plain
            // snapshot of the target is the only work.
            if (!isRealtimeReplicationRunning) {
                if (targetVm == null) {
                    // No target VM means nothing to snapshot, and no temporary snapshot id is
                    // recorded.
                    return RunSiteRecoveryActionItemResponse.skipped();
                }
                String snapshotName = realtimeReplicationJobService.createSnapshot(targetVm);
                // Cleanup later reverts, destroys or keeps this snapshot, and it finds the
                // snapshot by this id.
                request.getActionItemContext().setTemporarySnapshotId(snapshotName);
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
            // The transporter is looked up by target VID and used for the test failover, the
            // extent query, the reference point save and the journal close.
            TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(replicationSourceObject.getTargetVid());
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
            // This plugin instance is shared by the detach step, the reference point save and the
            // journal close below.
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            // Nothing has changed on the replica yet, so the method fails without running cleanup.
            if (replicationSourceObject.getRealtimeSessionId() == null) {
                alerter.l7warn("vmware.real.time.replication.prepare.test.failover.session.id.null", new Object[]{rtrJob.getName()});
                return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("service.real.time.replication.prepare.test.failover.session.id.null"));
            }
            String sourceVid = replicationSourceObject.getSourceVid();
            VirtualMachine sourceVm = InventoryUtils.get(gr, sourceVid);
            PrepareTestFailoverResponse prepareTestFailoverResponse = realtimeReplicationJobService.prepareTestFailover(sourceVm, replicationSourceObject, journalServiceTransporter);
            // A failed preparation is reported from the response's error message, and no cleanup
            // runs.
            if (!prepareTestFailoverResponse.isSuccessful()) {
                alerter.l7warn("vmware.real.time.replication.prepare.test.failover.failed", new Object[]{prepareTestFailoverResponse.getErrorMessage()});
                return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("service.real.time.replication.prepare.test.failover.failed"));
            }

            // Stays null for job types other than REAL_TIME_REPLICATION, so for those jobs the run
            // ends right after the disks are detached, with no new snapshot.
            JournalExtent latestJournalExtent = null;

            try {
                if (rtrJob.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    GetJournalExtentsResponse responseGetJournalExtents = realtimeReplicationJobService.getJournalExtents(targetVm, journalServiceTransporter);
                    if (!responseGetJournalExtents.isSuccessful()) {
                        alerter.l7error("vmware.real.time.replication.journal.extent.failed", new Object[]{responseGetJournalExtents.getErrorMessage()});
                        // The test failover has already been prepared at this point, so cleanup
                        // runs before the failure is returned.
                        runCleanupAfterMainRun(request);
                        return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("vmware.real.time.replication.journal.extent.failed", responseGetJournalExtents.getErrorMessage()));
                    }
                    List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                    // A null or empty extent list fails here, before any disk is detached.
                    if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                        alerter.l7warn("vmware.real.time.replication.journal.extent.list.null");
                        return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("service.real.time.replication.journal.extent.list.null"));
                    }
                    // The last entry is taken as the newest extent; for example, with three
                    // extents it is the one at index 2.
                    latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                    if (latestJournalExtent != null && latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    }
                }
            } catch (Exception e) {
                // Exceptions from the extent query get the extent-specific message and cleanup
                // here, not the generic outer handler.
                alerter.l7error("vmware.real.time.replication.journal.extent.failed", new Object[]{e.getMessage()});
                runCleanupAfterMainRun(request);
                return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("vmware.real.time.replication.journal.extent.failed", e.getMessage()));
            }

            // The replica's discovery item is converted to the plugin's host info so the detach
            // request can reach the host holding the VM.
            VmwareDiscoveryItem replicaDi = realtimeReplicationJobService.getVmwareDiscoveryItem(targetVm);
            VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
            assert targetVm != null;
            String vmMorId = targetVm.getMorId();
            RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
            DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest().
                    setVmwareHypervisorHostInfo(replicaHostInfo).setVmMorId(vmMorId);
            // The field is overwritten with the detached paths so that cleanup can reattach
            // exactly these disks.
            journalDiskPaths = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
            alerter.l7info("vmware.real.time.replication.detach.journal.disks", new Object[]{vmMorId, journalDiskPaths});

            // With no extent to mark, the run succeeds once the disks are detached, and no
            // snapshot or reference point is created.
            if (latestJournalExtent == null) {
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
            String snapshotName = realtimeReplicationJobService.createSnapshot(targetVm);
            // The snapshot name becomes the extent's reference id, which ties the journal position
            // to the replica snapshot.
            latestJournalExtent.setRefId(snapshotName);

            // Set only after the snapshot exists, so a failure in an earlier step leaves cleanup
            // without a new id from this path.
            request.getActionItemContext().setTemporarySnapshotId(snapshotName);

            // The transporter's host and its runtime key and fingerprint bytes are passed so the
            // reference point can be saved on that journal service.
            realtimeReplicationJobService.saveReferencePointToJournalExtent(plugin, targetVm, journalServiceTransporter.getHost(),
                    latestJournalExtent, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
            // The journal is closed last, after the reference point is saved.
            realtimeReplicationJobService.doCloseJournal(plugin, targetVm, journalServiceTransporter);
        } catch (Throwable t) {
            alerter.error(t);
            runCleanupAfterMainRun(request);
            return RunSiteRecoveryActionItemResponse.failed(t);
        }
        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Always returns succeeded, except when no target VM or session id exists, where it also
     * returns succeeded early. Errors in the snapshot and journal steps are logged and not passed
     * on, so the journal step still runs after a snapshot error.
     */
    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
        SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());

        JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
        replicationSourceObject = gr.reattach(replicationSourceObject);
        Job item = gr.reattach(replicationSourceObject.getJob());
        boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(item, CollectionUtils.arl(replicationSourceObject.getSourceVid()));
        String targetVid = replicationSourceObject.getTargetVid();
        VirtualMachine targetVm = InventoryUtils.get(gr, targetVid);
        // No target VM means there is no snapshot or disk to handle.
        if (targetVm == null) {
            return RunSiteRecoveryActionItemResponse.succeeded();
        }

        // Without a session id, run never reached the journal path, so nothing is detached.
        if (replicationSourceObject.getRealtimeSessionId() == null) {
            alerter.l7warn("vmware.real.time.replication.prepare.test.failover.session.id.null");
            return RunSiteRecoveryActionItemResponse.succeeded();
        }

        try {
            // This branch is taken when isTestModeOrRunActionFailed holds and a temporary snapshot
            // exists. Every other case falls to destroying the temporary snapshot.
            if (isTestModeOrRunActionFailed(request) && actionItemContext.getTemporarySnapshotId() != null) {
                if (isRunActionFailed(request)) {
                    // The revert comes before the destroy because it needs the snapshot to still
                    // exist. Together they roll the replica back and then drop the snapshot.
                    snapshotService.revertToSnapshot(targetVm, actionItemContext.getTemporarySnapshotId());
                    snapshotService.destroySnapshot(targetVm, actionItemContext.getTemporarySnapshotId());
                } else {
                    // Only one protective snapshot is kept per target VID. If one is already
                    // recorded, this temporary snapshot is destroyed; otherwise it is recorded as
                    // the protective one and kept.
                    String existingProtectiveSnapshot = getTestCleanupInfo(request).getProtectiveSnapshot(actionObject.getTargetVid());
                    if (existingProtectiveSnapshot != null) {
                        snapshotService.destroySnapshot(targetVm, actionItemContext.getTemporarySnapshotId());
                    } else {
                        getTestCleanupInfo(request).accountProtectiveSnapshot(actionObject.getTargetVid(), actionItemContext.getTemporarySnapshotId());
                    }
                }
            } else {
                // Reached for a run where isTestModeOrRunActionFailed is false, or when no
                // temporary snapshot id is set; the temporary snapshot is discarded.
                snapshotService.destroySnapshot(targetVm, actionItemContext.getTemporarySnapshotId());
            }
        } catch (Throwable e) {
            // Swallowed so that journal disk handling below still happens.
            alerter.error(e);
        }
        // Disks are handled only when replication was running, the case in which run detaches
        // them, and only when isTestModeOrRunActionFailed holds.
        if (isRealtimeReplicationRunning && isTestModeOrRunActionFailed(request)) {
            if (isRunActionFailed(request)) {
                try {
                    // The service takes a map, so this object and its detached paths are wrapped
                    // as its single entry.
                    Map<JobObject, List<String>> vmVidRtrJobObjectMap = new HashMap<>();
                    vmVidRtrJobObjectMap.put(replicationSourceObject, journalDiskPaths);
                    realtimeReplicationJobService.attachJournalFilesAndCleanupRtrFailover(vmVidRtrJobObjectMap);
                } catch (Throwable e) {
                    alerter.error(e);
                }
            } else {
                // When the run did not fail, reattaching is deferred: the object and its disk
                // paths are recorded in the test cleanup info.
                getTestCleanupInfo(request).accountRtrJobObject(replicationSourceObject, journalDiskPaths);
            }
        }

        return RunSiteRecoveryActionItemResponse.succeeded();
    }
}
