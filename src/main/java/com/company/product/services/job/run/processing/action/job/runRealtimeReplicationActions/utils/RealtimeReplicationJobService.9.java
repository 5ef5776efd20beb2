package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.encryption.EncryptionUtils;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RealtimeReplicationJobService {

    @Autowired private GenericResolver gr;
    @Autowired @Qualifier("AlerterJobs") private Alerter alerter;
    @Autowired private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired private PluginService pluginService;
    @Autowired private JobExecutionService jobExecutionService;
    @Autowired private JobExecutionStepService jobExecutionStepService;
    @Autowired private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;
    @Autowired private TransporterHostService transporterHostService;
    @Autowired private AuthenticationInfoService authenticationInfoService;
    @Autowired protected RunAsService runAsService;

    public DiscoverPhysicalTransporterResponse discoverVmwareIoFilterDaemon(ProgressListener pl, TransporterHost th, boolean isIoFilterNotSupportSSL) {
        DiscoverPhysicalTransporterResponse response = new DiscoverPhysicalTransporterResponse();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.start", th.getHost(), th.getPort());
            pl.report(40);

            // Old IO filter daemon versions don't support SSL, so the ping is skipped
            if (isIoFilterNotSupportSSL) {
                alerter.l7warn("vmware.real.time.replication.iofilter.version.old.that.not.support.ssl", th.getRuntimeInfo().getVersion());
                response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OK);
                return response;
            }
            byte[] preSharedKey = th.getRuntimeInfo() == null ? null : th.getRuntimeInfo().getKeyInBytes();
            try {
                // Derives the key the daemon should be using from the ESX host's UUID and master
                // password. If this fails, the exception is logged and the ping still runs with
                // the stored key.
                String masterPasswordIoFilter = vmwareIoFilterDaemonTransporterService.getMasterPasswordIoFilterFromVcenter(gr.reattach(gr.reattach(th.getVmwareIoFilterDaemonInfo()).getEsxHost()));
                String uuidIoFilter = vmwareIoFilterDaemonTransporterService.getUuidIoFilter(gr.reattach(gr.reattach(th.getVmwareIoFilterDaemonInfo()).getEsxHost()));
                byte[] preSharedKeyNew = EncryptionUtils.generatePresharedKey(uuidIoFilter, masterPasswordIoFilter);
                // When the derived key differs from the stored one, it is persisted and used for
                // this ping. A stale stored key would otherwise surface as
                // IO_FILTER_PRE_SHARED_KEY_CHANGED.
                if (!(DeployUtils.encodeHex(preSharedKeyNew).equals(DeployUtils.encodeHex(preSharedKey)))) {
                    // The key is masked in the log.
                    alerter.l7info("service.realtime.replication.transporter.iofilter.daemon.update.presharedKey",
                            th.getHost(), "****");
                    transporterHostService.updateKey(th, DeployUtils.encodeHex(preSharedKeyNew));
                    preSharedKey = preSharedKeyNew;
                }
            } catch (Exception ex) {
                alerter.error(ex);
            }
            PingResponse pingIoFilterResponse = pingIoFilterDaemon(th.getHost(), preSharedKey);
            if (!pingIoFilterResponse.isSuccessful()) {
                Constants.ERROR apiError = pingIoFilterResponse.getError();
                // Maps the ping error to a discovery result. A null error makes the switch throw
                // NullPointerException, which the outer catch turns into OTHER.
                switch (apiError) {
                    case CONNECTION_TIMEOUT:
                    case NO_RESPONSE:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.NO_RESPONSE);
                        break;
                    case CONNECTION_REFUSED:
                    case CONNECTION_ERROR:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.CONNECTION_REFUSED);
                        break;
                    case CERTIFICATE_EXPIRED:
                    case CERTIFICATE_CHANGED:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.IO_FILTER_CERTIFICATE_EXPIRED_CHANGED);
                        break;
                    case AUTHENTICATION_FAILED:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.IO_FILTER_PRE_SHARED_KEY_CHANGED);
                        break;
                    default:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OTHER);
                        break;
                }
            } else {
                response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OK);
                String versionIoFilter = getVersionIoFilter(th, pingIoFilterResponse);
                String fingerprint = getFingerprintIoFilter(th, pingIoFilterResponse);

                boolean versionMismatch = isVersionMismatch(th, versionIoFilter);
                boolean fingerprintMismatch = isFingerprintMismatch(th, fingerprint);

                // The host record is written only when the version or fingerprint actually
                // changed, so unchanged hosts aren't rewritten on every discovery.
                if (versionMismatch || fingerprintMismatch) {
                    updateTransporterHost(th, versionIoFilter, fingerprint, pingIoFilterResponse);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
            response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OTHER);
        }
        return response;
    }

    public boolean isIoFilterVersionLessThanConstantVersion(String fullVersion) {
        // Drops everything from the first hyphen, so "11.2.0-123" is compared as "11.2.0". At
        // least three dot-separated parts are expected.
        String extractedVersion = fullVersion.split("-")[0];
        return compareExtractedVersionWithConstant(extractedVersion);
    }

    /**
     * Returns true when the version is at least 11.1.0, comparing part by part as integers. For
     * example "11.2.0" gives true at the second part (2 > 1), "11.0.5" gives false (0 < 1), and
     * "11.1.0" gives true. A part that isn't a number throws NumberFormatException.
     */
    private static boolean compareExtractedVersionWithConstant(String extractedVersion) {
        String[] extractedParts = extractedVersion.split("\\.");
        String[] constantParts = "11.1.0".split("\\.");

        for (int i = 0; i < constantParts.length; i++) {
            int extractedPart = Integer.parseInt(extractedParts[i]);
            int constantPart = Integer.parseInt(constantParts[i]);

            if (extractedPart < constantPart) {
                return false;
            } else if (extractedPart > constantPart) {
                return true;
            }
        }
        return true;
    }

    private String getVersionIoFilter(TransporterHost th, PingResponse pingIoFilterResponse) {
        String version = th.getRuntimeInfo().getVersion();
        // Prefers the version reported by the ping whenever one is reported, and keeps the stored
        // one only when the ping reports none.
        if ((version != null && pingIoFilterResponse.getFullVersion() != null && !Objects.equals(version, pingIoFilterResponse.getFullVersion())
                || (version == null) && (pingIoFilterResponse.getFullVersion() != null))) {
            return pingIoFilterResponse.getFullVersion();
        }
        return version;
    }

    private String getFingerprintIoFilter(TransporterHost th, PingResponse pingIoFilterResponse) {
        String fingerprint = th.getRuntimeInfo().getFingerprint();
        // Same rule as for the version: the ping's fingerprint wins when it is non-null, otherwise
        // the stored fingerprint is kept.
        if (fingerprint != null && !fingerprint.equals(pingIoFilterResponse.getFingerprint())
                || fingerprint == null && (pingIoFilterResponse.getFingerprint() != null)) {
            return pingIoFilterResponse.getFingerprint();
        }
        return fingerprint;
    }

    /**
     * A null version means nothing was reported, so it never counts as a change.
     */
    private boolean isVersionMismatch(TransporterHost th, String versionIoFilter) {
        return versionIoFilter != null && !versionIoFilter.equals(th.getRuntimeInfo().getVersion());
    }

    private boolean isFingerprintMismatch(TransporterHost th, String fingerprint) {
        return fingerprint != null && !fingerprint.equals(th.getRuntimeInfo().getFingerprint());
    }

    private TransporterHost updateTransporterHost(
            TransporterHost th,
            String versionIoFilter,
            String fingerprint,
            PingResponse pingIoFilterResponse
    ) throws TransporterHostServiceException {
        // Keeps the stored UUIDs and takes the certificate validity window from the ping response.
        // The certificate must be present, or this throws and the outer catch reports OTHER.
        return transporterHostService.update(
                th,
                th.getRuntimeInfo().getUuid(),
                th.getRuntimeInfo().getBiosUuid(),
                versionIoFilter,
                fingerprint,
                new DateTime(pingIoFilterResponse.getCertificate().getNotBefore()),
                new DateTime(pingIoFilterResponse.getCertificate().getNotAfter()),
                null,
                false,
                null,
                null
        );
    }

    public String getIoFilterDaemonTransporterVid(String ioFilterDaemonTransporterVid, String sourceVid) {
        return vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporterVid(ioFilterDaemonTransporterVid, sourceVid);
    }

    // Attaching journal files to the replica virtual machine and cleaning up the test failover
    public void attachJournalFilesAndCleanupRtrFailover(Map<JobObject, List<String>> rtrJobObjectMap) {
        // For each source object, journal disks are attached before the test failover is cleaned
        // up. Both steps catch their own exceptions, so one failing object doesn't stop the rest.
        for (JobObject replicationSourceObject : rtrJobObjectMap.keySet()) {
            attachJournalFiles(rtrJobObjectMap, replicationSourceObject);
            cleanupRtrFailover(replicationSourceObject);
        }
    }

    private void attachJournalFiles(Map<JobObject, List<String>> rtrJobObjectMap, JobObject replicationSourceObject) {
        // A missing map entry leaves this null, and isEmpty then throws inside the try, where it
        // is only logged.
        List<String> journalDiskPaths = rtrJobObjectMap.get(replicationSourceObject);
        try {
            String targetVid= replicationSourceObject.getTargetVid();
            VirtualMachine targetVm = InventoryUtils.get(gr, targetVid);
            // If the replica VM is no longer in inventory, there is nothing to attach to and the
            // object is skipped without a log entry.
            if (targetVm == null) {
                return;
            }

            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
            VmwarePlugin plugin =
                    (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
            VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(targetVm);
            VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
            String vmMorId = targetVm.getMorId();
            // With an empty path list the plugin is still created, but no attach request is sent.
            if (!journalDiskPaths.isEmpty()) {
                RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
                        .setVmwareHypervisorHostInfo(replicaHostInfo)
                        .setVmMorId(vmMorId)
                        .setDisksPath(journalDiskPaths);
                realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
                alerter.l7info("vmware.real.time.replication.attach.journal.disks", vmMorId, journalDiskPaths);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    private void cleanupRtrFailover(JobObject replicationSourceObject) {
        // Reattached before its lazy properties (job, VIDs, session id) are read.
        replicationSourceObject = gr.reattach(replicationSourceObject);
        try {
            TransporterHost journalServiceTransporter = detectJournalServiceTransporter(replicationSourceObject.getTargetVid());
            String sourceVid = replicationSourceObject.getSourceVid();
            VirtualMachine sourceVm = InventoryUtils.get(gr, sourceVid);
            CleanupTestFailoverResponse cleanupResponse = cleanupTestFailover(sourceVm, replicationSourceObject.getRealtimeSessionId(), journalServiceTransporter);
            if (cleanupResponse.isSuccessful()) {
                JournalExtent latestJournalExtent = null;
                try {
                    Job item = gr.reattach(replicationSourceObject.getJob());
                    // The journal reference point is cleared only for real-time replication jobs.
                    if (item.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                        String targetVid= replicationSourceObject.getTargetVid();
                        VirtualMachine targetVm = InventoryUtils.get(gr, targetVid);
                        GetJournalExtentsResponse responseGetJournalExtents = getJournalExtents(targetVm, journalServiceTransporter);
                        if (responseGetJournalExtents.isSuccessful()) {
                            List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                                alerter.l7warn("service.realtime.replication.cleanup.failover.journal.extent.empty");
                            } else {
                                // The last element is taken as the latest extent.
                                latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                            }
                        } else {
                            alerter.l7warn("service.realtime.replication.cleanup.failover.journal.extent.failed", responseGetJournalExtents.getErrorMessage());
                        }

                        // Only an extent that still carries a reference id is rewritten. Its id is
                        // cleared and saved back through the journal service transporter using
                        // that host's key and fingerprint.
                        if (latestJournalExtent != null && (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty())) {
                            latestJournalExtent.setRefId("");
                            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
                            VmwarePlugin plugin =
                                    (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
                            saveReferencePointToJournalExtent(plugin, targetVm, journalServiceTransporter.getHost(), latestJournalExtent, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
                        }
                    }
                } catch (Exception e) {
                    alerter.warn(e);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    // Resets the test mode flag on the running step of each job that is still running,
    // so later stages don't treat it as being in test mode.
    public void updatedRtrJob(Map<String, Job>rtrJobUpdatedMap) {
        for (String vmVid : rtrJobUpdatedMap.keySet()) {
            try {
                Job job = rtrJobUpdatedMap.get(vmVid);
                // Only a VM whose replication is running right now has its last RUNNING step
                // updated. Each VM is handled independently, and any Throwable is logged and the
                // loop continues.
                boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(job, CollectionUtils.arl(vmVid));
                if (isRealtimeReplicationRunning) {
                    JobExecutionStep jobExecutionStep = jobExecutionStepService.getLastStepBySourceVidsAndStates(CollectionUtils.arl(vmVid), job, CollectionUtils.arl(JobExecutionStep.STATE.RUNNING));
                    alerter.l7info("vmware.real.time.replication.failover.global.updated.rtr.job.false");
                    jobExecutionStep.setIsTestModeRunning(false);
                    gr.save(jobExecutionStep);
                }
            } catch (Throwable e) {
                alerter.error(e);
            }
        }
    }


    public void updateStoppedByUserIdInJobExecution(RunJobActionRequest request) {
        JobExecution jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
        Long stoppedByUserId = null;
        // The explicitly recorded stopper takes priority. Otherwise the currently logged-in user
        // is used, and if there is none the stored value is null.
        if (request.getContext().getStoppedByInfo() != null) {
            stoppedByUserId = request.getContext().getStoppedByInfo().getUserId();
        } else {
            UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
            if (ui != null) {
                stoppedByUserId = ui.getId();
            }
        }
        jobExecution.setStoppedByUserId(stoppedByUserId);
        gr.save(jobExecution);
    }

    // Falls back to the current account when running as the given account fails,
    // e.g. because its user has been deleted.
    public BasicAccountInfo getAccountSystemIfUserNotExist(BasicAccountInfo accountInfo) {
        try {
            // The empty task only checks whether running as this account is possible. Any
            // exception is treated as the account's user being gone.
            runAsService.runAs(() -> {
            }, accountInfo);
            return accountInfo;
        } catch (Exception e) {
            alerter.l7warn("vmware.real.time.replication.account.is.deleted", accountInfo.getUserId());
            return BasicAccountInfo.createCurrent();
        }
    }


    @AllArgsConstructor
    @Data
    public static class CheckJournalStatusResponse {
        private final boolean exist;
        private final boolean running;
    }

    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class PreSharedKeyAndFingerprintResponse {
        private final byte[] preSharedKey;
        private final byte[] fingerprint;
    }
}
