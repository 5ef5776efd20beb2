/*
 * Runs the VMware attach-datastore step of a backup from a storage snapshot, and undoes it after
 * the job. run() takes an exclusive lock on the storage device, has the device integration export
 * the snapshot to hosts, and in SAN transport mode rescans SCSI on the transporter host through
 * uploaded scripts. It then resignatures the exported volume as a new datastore and reports it as
 * a volatile object. The datastore ids are written into the BackupFromStorageSnapshotInfo action
 * state that postRun() later reads to run the cleanup script, destroy the datastore and report its
 * removal. Every failure path goes through one handler, which either fails the action or lets it
 * succeed depending on job options.
 */
package com.company.product.hypervisors.vmware.job.run.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.AbstractStorageSnapshotAction;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError298;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError299;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotRequest;
import com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.ValidationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup a new instance, so the per-instance lockOwner field is
 * not shared between action instances.
 */
@Component(AttachDatastore.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class AttachDatastore extends AbstractStorageSnapshotAction implements SupportsPostRun {
    /**
     * Used as the component name, so lookups of this action by name must use this exact string.
     */
    public static final String BEAN_NAME = "VmwareStorageSnapshotAttachDatastore";

    /**
     * Takes and releases the exclusive lock on the storage device vid around export and attach in
     * runInternal.
     */
    @Autowired
    private LockService lockService;

    /**
     * Reads the original datastore to get its discovery item, resignatures the snapshot volume
     * into a new datastore, and destroys that datastore in postRun.
     */
    @Autowired
    private DatastoreService datastoreService;

    /**
     * Records the snapshot datastore when it is created and reports its removal, keyed by
     * discovery item id and datastore id.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Uploads the discovery and cleanup scripts to the transporter host and runs them there.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Passed to LockRequest.exclusive with lockRetryDelay; 60 retries with a delay of 30 * 1000 =
     * 30000 each allow up to 1,800,000 of total delay.
     */
    private static final int lockRetryCount = 60;
    private static final int lockRetryDelay = 30 * 1000;
    /**
     * One owner per action instance, named for this step, so the lock taken in runInternal belongs
     * to this instance when it is unlocked in the finally block.
     */
    private final LockOwner lockOwner = LockOwner.create("Attach snapshot datastore");

    /**
     * Resource paths are built by plain concatenation, for example "scripting/storagesnapshot/" +
     * "discoverystoragesnapshotnode.sh".
     */
    private static final String RESOURCE_BASE_FOLDER = "scripting/storagesnapshot/";
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_SH = "discoverystoragesnapshotnode.sh";
    private static final String CLEANUP_STORAGE_SNAPSHOT_NODE_SH = "cleanupstoragesnapshotnode.sh";
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT = "discoverystoragesnapshotnode.bat";
    /**
     * The PowerShell script is uploaded unchanged; the batch template only refers to it by this
     * file name through MessageFormat argument {1}.
     */
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1 = "discoverystoragesnapshotnode.ps1";
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_SH_RESOURCE_PATH =
            RESOURCE_BASE_FOLDER + DISCOVERY_STORAGE_SNAPSHOT_NODE_SH;
    private static final String CLEANUP_STORAGE_SNAPSHOT_NODE_SH_RESOURCE_PATH =
            RESOURCE_BASE_FOLDER + CLEANUP_STORAGE_SNAPSHOT_NODE_SH;
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT_RESOURCE_PATH =
            RESOURCE_BASE_FOLDER + DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT;
    private static final String DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1_RESOURCE_PATH =
            RESOURCE_BASE_FOLDER + DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1;

    /**
     * Every Throwable, including one thrown while checking the job type, becomes a non-retryable
     * failed response after being reported to the alerter.
     */
    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            StopListener stopListener = request.getJobRunListener().getProgressListener();
            Job job = jobRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // Skipped runs never take the lock or export anything, so postRun finds no snapshot
            // datastore id and removes nothing.
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            // When all source VMs are templates, the snapshot is not attached and the action
            // reports skipped.
            if (isAllSourceVmTemplate(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            return runInternal(job, jobRunContext, stopListener);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Reads the shared snapshot info, locks the storage device, exports, optionally rescans SCSI,
     * then attaches; the lock is held through all of these steps.
     */
    private RunJobActionResponse runInternal(Job job, JobRunContext jobRunContext, StopListener stopListener) {
        LockResult lock = null;
        try {
            // Action state shared with the other storage snapshot actions of the same run; this
            // method and attachDatastore write into it, and postRun reads it back.
            BackupFromStorageSnapshotInfo storageSnapshotInfo =
                    jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
            CommonConstants.StorageSnapshotDeviceType storageType = storageSnapshotInfo.getStorageType();
            String storageVid = storageSnapshotInfo.getStorageVid();
            String storageSnapshotId = storageSnapshotInfo.getStorageSnapshotId();
            // The lock is keyed by the storage vid, so two runs on the same storage device cannot
            // export and attach at the same time.
            lock = lockDatastore(jobRunContext, storageVid);
            // A refused lock does not throw; it goes to the failure handler, which may still
            // return succeeded depending on job options.
            if (!lock.granted()) {
                return handleAttachDatastoreActionFailed(job, jobRunContext, storageSnapshotId,
                        Lang.get("storage.snapshot.services.jobrunner.job.action.export.host.lock.failed",
                                storageSnapshotId, storageType));
            }
            // Export runs with the caller's progress listener, so a stop of the job run can reach
            // the storage integration.
            ExportStorageSnapshotResponse exportResponse =
                    exportStorageSnapshotToHost(job, storageType, storageVid, storageSnapshotId, stopListener);

            // A failed export goes through the same handler as a refused lock, with its own
            // localized reason.
            if (exportResponse.isFailed()) {
                return handleAttachDatastoreActionFailed(job, jobRunContext, storageSnapshotId,
                        Lang.get("storage.snapshot.services.jobrunner.job.action.export.host.failed",
                                storageSnapshotId, storageType));
            }
            // The SCSI rescan happens only in SAN transport mode and before attaching; its errors
            // are only logged, so attach is attempted even if the rescan fails.
            if (JobOptions.TRANSPORTER_MODE.SAN.equals(job.getJobOptions().getTransporterMode())) {
                reScanScsi(job, exportResponse.getTargetName());
            }
            // The exported volume WWN becomes the snapshotVolumeUuid argument used to find the
            // volume when resignaturing.
            String exportedVolumeWwn = exportResponse.getVolumeWwn();
            // Stored before attaching, so the exported volume id is in the action state even if
            // attach fails afterwards.
            storageSnapshotInfo.setExportedVolumeId(exportResponse.getExportedVolumeId());
            alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.export.host.success",
                    storageSnapshotId, storageType, exportedVolumeWwn);

            return attachDatastore(job, jobRunContext, storageSnapshotInfo, exportedVolumeWwn);

        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t).setCanRetry(false);
        } finally {
            // lock is null only when an exception is thrown before lockDatastore returns; a
            // refused lock is still unlocked here.
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Uploads and runs the discovery script on the transporter host of the job's backup
     * repository, choosing the batch and PowerShell pair on Windows and the shell script
     * otherwise; errors are logged, not thrown, and the uploaded scripts are always deleted
     * afterwards.
     */
    private void reScanScsi(Job job, String targetName) {
        // A password-type credential with null username and password is built here and passed on
        // every upload and execute call.
        Credential credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);
        TransporterHost transporterHost = null;
        try {
            transporterHost = getTransporterHost(job);
            // On Windows nothing is uploaded when targetName is null, but cleanup in the finally
            // block still runs its delete command.
            if (transporterHost != null && transporterHost.getRuntimeInfo().isWindows()) {
                if (targetName != null) {
                    String discoveryNodeBatTemplate =
                            StreamUtils.readResourceAsString(DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT_RESOURCE_PATH);

                    // MessageFormat fills {0} with the transporter folder, {1} with the PowerShell
                    // file name and {2} with the target name; it treats single quotes in the
                    // template as quoting, so literal quotes there must be doubled.
                    String discoveryNodeBat =
                            MessageFormat.format(discoveryNodeBatTemplate, getTransporterFolder(), DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1, targetName);

                    // getBytes() uses the platform default charset, so the uploaded batch file is
                    // encoded as the JVM's default.
                    try (InputStream inputStream = new ByteArrayInputStream(discoveryNodeBat.getBytes())) {
                        String scriptFile = DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT;
                        alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.upload.discovery.node.script",
                                scriptFile);
                        transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, scriptFile, null);
                    }
                    try (InputStream inputStream = StreamUtils.getResourceAsStream(DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1_RESOURCE_PATH)) {
                        String scriptFile = DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1;
                        alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.upload.discovery.node.script",
                                scriptFile);
                        transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, scriptFile, null);
                    }
                    // The batch file's output is gathered in memory and logged as text once the
                    // command returns.
                    try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                        String scriptFile = DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT;
                        transporterDiscoveryService.executeCommand(transporterHost, credential, scriptFile,
                                scriptOutput, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
                        alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.execute.discovery.node.script",
                                scriptFile, scriptOutput.toString());

                    }
                }
            } else {
                // Reached for non-Windows hosts and also when no transporter host was found, in
                // which case transporterHost is passed on as null.
                String scriptFile = DISCOVERY_STORAGE_SNAPSHOT_NODE_SH;
                try (InputStream inputStream = StreamUtils.getResourceAsStream(DISCOVERY_STORAGE_SNAPSHOT_NODE_SH_RESOURCE_PATH)) {
                    alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.upload.discovery.node.script",
                            scriptFile);
                    transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, scriptFile, null);
                }
                try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                    // For target iqn.x and job id 42 this builds: chmod 777
                    // discoverystoragesnapshotnode.sh && ./discoverystoragesnapshotnode.sh 'iqn.x'
                    // 42, so the script runs only if chmod succeeds.
                    String args = String.format("chmod 777 %s && ./%s %s %s",
                            scriptFile,
                            scriptFile,
                            quoteShellArgument(targetName),
                            job.getId().toString()
                    );
                    // The whole chained command is passed as a single string after -c, so && and
                    // the quoting are interpreted by the shell on the host.
                    transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[]{"-c", args}, scriptOutput, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
                    alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.execute.discovery.node.script",
                            scriptFile, scriptOutput.toString());
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // Runs on success and after errors, deleting the discovery scripts even when the
            // upload or execution failed.
            cleanup(transporterHost, credential);
        }

    }

    // wraps a value in single quotes so the shell treats it as one literal argument
    private static String quoteShellArgument(String value) {
        // Each embedded quote ends the quoted string, adds an escaped quote and reopens it: O'Neil
        // becomes 'O'\''Neil'; a null value becomes 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * For an application name App this returns C:\Program Files\App\transporter, the folder passed
     * into the batch template as argument {0}.
     */
    private static String getTransporterFolder() {
        String targetFolder = MessageFormat.format("C:\\Program Files\\{0}", BrandingResolver.getApplicationName());
        return targetFolder + "\\" + "transporter";
    }

    /**
     * Runs the cleanup script on a non-Windows transporter host with the job id as its argument;
     * Windows or missing hosts only get a warning, and every error is logged rather than thrown.
     */
    private void cleanupScanScsi(Job job) {
        Credential credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);
        TransporterHost transporterHost = null;
        try {
            transporterHost = getTransporterHost(job);
            if (transporterHost != null && !transporterHost.getRuntimeInfo().isWindows()) {

                String scriptFile = CLEANUP_STORAGE_SNAPSHOT_NODE_SH;
                try (InputStream inputStream = StreamUtils.getResourceAsStream(CLEANUP_STORAGE_SNAPSHOT_NODE_SH_RESOURCE_PATH)) {
                    alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.upload.cleanup.node.script",
                            scriptFile);
                    transporterDiscoveryService.uploadFile(transporterHost, credential, inputStream, scriptFile, null);
                }
                // For job id 42 this builds: chmod 777 cleanupstoragesnapshotnode.sh &&
                // ./cleanupstoragesnapshotnode.sh 42, the same job id given to the discovery
                // script.
                String args = String.format("chmod 777 %s && ./%s %s",
                        scriptFile,
                        scriptFile,
                        job.getId().toString()
                );
                try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                    transporterDiscoveryService.executeCommandLinux(transporterHost, credential, new String[]{"-c", args}, scriptOutput, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
                    alerter.l7info("storage.snapshot.services.jobrunner.job.action.attach.datastore.execute.cleanup.node.script",
                            scriptFile, scriptOutput.toString());
                }
            } else {
                // Taken both for Windows hosts and when no transporter host is found, so no
                // cleanup script runs in either case.
                alerter.l7warn("storage.snapshot.services.jobrunner.job.action.attach.datastore.discovery.node.transporter.warning");
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // A separate try keeps a failed delete from escaping the finally block; the delete
            // runs only when a host was found, including Windows hosts.
            try {
                if (transporterHost != null) {
                    transporterDiscoveryService.executeCommandLinux(transporterHost, credential,
                            new String[]{"-c", "rm -f " + CLEANUP_STORAGE_SNAPSHOT_NODE_SH},
                            null, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Removes the uploaded discovery scripts; on Windows the second del runs only if the first
     * succeeds, since cmd chains them with &&, and failures are only logged.
     */
    private void cleanup(TransporterHost transporterHost, Credential credential) {
        try {
            if (transporterHost != null && transporterHost.getRuntimeInfo().isWindows()) {
                String command = String.format("del %s && del %s",
                        DISCOVERY_STORAGE_SNAPSHOT_NODE_BAT, DISCOVERY_STORAGE_SNAPSHOT_NODE_PS1);
                transporterDiscoveryService.executeCommand(transporterHost, credential, command, null, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
            } else {
                transporterDiscoveryService.executeCommandLinux(transporterHost, credential,
                        new String[]{"-c", "rm -f " + DISCOVERY_STORAGE_SNAPSHOT_NODE_SH},
                        null, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns the transporter host of the first source object whose target storage vid is a valid
     * backup repository vid that resolves to a repository; returns null when there are no source
     * objects or none match.
     */
    private TransporterHost getTransporterHost(Job job) {
        List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
        for (SourceObject sourceObject : sourceObjects) {
            String targetStorageVid = sourceObject.getTargetStorageVid();
            if (ValidationUtils.isValidVid(targetStorageVid)
                    && InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, targetStorageVid)) {
                BackupRepository backupRepository = InventoryUtils.get(gr, targetStorageVid);
                if (backupRepository != null) {
                    return backupRepository.getTransporterHost();
                }
            }
        }
        return null;
    }

    /**
     * Builds an exclusive run lock on the storage vid whose stop listener reports the job run's
     * stopped state, so the lock request carries the job stop state while it retries.
     */
    private LockResult lockDatastore(JobRunContext jobRunContext, String storageVid) {
        StopListener stopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped();
            }
        };
        // Uses the class-wide retry count and delay and this instance's lockOwner, which must
        // match when the lock is released.
        return lockService.lock(LockRequest.exclusive(storageVid, lockOwner, lockRetryCount, lockRetryDelay,
                stopListener, LockingConstants.LOCK_REASON.RUN));
    }

    /**
     * Logs the export, picks the device integration registered for the storage type, and asks it
     * to export the snapshot to hosts.
     */
    private ExportStorageSnapshotResponse exportStorageSnapshotToHost(Job job, CommonConstants.StorageSnapshotDeviceType storageType,
            String storageVid, String storageSnapshotId, StopListener stopListener) {
        alerter.l7info(Options.prefixedBy(job),
                "storage.snapshot.services.jobrunner.job.action.export.host",
                storageSnapshotId, storageType);
        // The integrations are looked up by their interface and then picked by storage type, so
        // each device type maps to one integration.
        @SuppressWarnings("unchecked")
        StorageSnapshotDeviceServiceIntegration integration =
                integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).get(storageType);

        ExportStorageSnapshotRequest exportRequest =
                ExportStorageSnapshotRequest.exportStorageSnapshotRequest(storageVid, storageSnapshotId, stopListener);

        return integration.exportSnapshotToHosts(exportRequest);
    }

    /**
     * Resignatures the exported volume into a new datastore on the recorded host through the
     * original datastore's discovery item, records its id and name in the action state, and
     * reports it as a volatile object; a DatastoreServiceException from getById propagates to
     * runInternal.
     */
    private RunJobActionResponse attachDatastore(Job job, JobRunContext jobRunContext,
            BackupFromStorageSnapshotInfo storageSnapshotInfo, String snapshotVolumeUuid)
            throws DatastoreServiceException {
        String originalDatastoreVid = storageSnapshotInfo.getOriginalHypervisorStorageVid();
        String storageSnapshotId = storageSnapshotInfo.getStorageSnapshotId();
        Datastore originalDatastore = datastoreService.getById(InventoryTypeService.getIdFromVid(originalDatastoreVid));
        VmwareDiscoveryItem di = originalDatastore.getDiscoveryItem();
        String originalDatastoreName = originalDatastore.getName();
        alerter.l7info(Options.prefixedBy(job),
                "storage.snapshot.services.jobrunner.job.action.attach.datastore",
                storageSnapshotId, storageSnapshotInfo.getStorageType());
        String snapshotDatastoreMorId;
        String snapshotDatastoreName;
        // Only a resignature failure is routed to the failure handler here; its message becomes
        // the event reason.
        try {
            String hostMorId = storageSnapshotInfo.getHostMorId();
            Pair<String, String> snapshotDatastoreInfo =
                    datastoreService.reSignatureSnapshotDatastore(di, hostMorId, snapshotVolumeUuid);
            snapshotDatastoreMorId = snapshotDatastoreInfo.getOne();
            snapshotDatastoreName = snapshotDatastoreInfo.getTwo();
        } catch (Throwable t) {
            alerter.error(t);
            return handleAttachDatastoreActionFailed(job, jobRunContext, storageSnapshotId, ExceptionUtils.getMessage(t));
        }
        // These values are what postRun reads; a null snapshot storage id there means the attach
        // never completed.
        storageSnapshotInfo.setOriginalHypervisorStorageName(originalDatastoreName)
            .setSnapshotHypervisorStorageId(snapshotDatastoreMorId)
            .setSnapshotHypervisorStorageName(snapshotDatastoreName);
        alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.attach.datastore.success",
                snapshotDatastoreName);

        // Creation failures are only logged, so the action still succeeds without a volatile
        // object record.
        createDatastoreVolatileObject(di, snapshotDatastoreMorId, snapshotDatastoreName);

        return RunJobActionResponse.succeeded();
    }

    /**
     * Always returns succeeded or skipped: errors from cleanup or datastore removal are logged and
     * never fail the post-run.
     */
    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            // Uses the same skip rule as run, so a skipped run is matched by a skipped post-run.
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }
            Job job = request.getContext().getJob();
            // The node cleanup script runs only in SAN mode, matching the mode in which run
            // rescans SCSI.
            if (JobOptions.TRANSPORTER_MODE.SAN.equals(job.getJobOptions().getTransporterMode())) {
                cleanupScanScsi(job);
            }
            // Runs after the SAN cleanup and does nothing when no snapshot datastore id was
            // recorded.
            removeRegisteredDatastore(getBackupFromStorageSnapshotInfo(jobRunContext));
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.succeeded();
        }
    }

    /**
     * Post-run and run share one weight constant.
     */
    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.STORAGE_SNAPSHOT_ATTACH_DATASTORE_SNAPSHOT_ACTION_WEIGHT;
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return CommonConstants.STORAGE_SNAPSHOT_ATTACH_DATASTORE_SNAPSHOT_ACTION_WEIGHT;
    }

    /**
     * Destroys the snapshot datastore through the original datastore's discovery item and reports
     * its removal; errors are only logged.
     */
    private void removeRegisteredDatastore(BackupFromStorageSnapshotInfo storageSnapshotInfo) {
        try {
            String snapshotDatastoreMorId = storageSnapshotInfo.getSnapshotHypervisorStorageId();
            // Null when run was skipped or failed before resignaturing succeeded, so there is
            // nothing to destroy.
            if (snapshotDatastoreMorId == null) {
                return;
            }
            Datastore originalDatastore =
                    datastoreService.getById(InventoryTypeService.getIdFromVid(storageSnapshotInfo.getOriginalHypervisorStorageVid()));
            VmwareDiscoveryItem di = originalDatastore.getDiscoveryItem();
            // Removal is reported only after destroy returns; if destroy throws, the volatile
            // object record is left in place.
            datastoreService.destroyDatastore(di, snapshotDatastoreMorId);
            reportDatastoreVolatileObjectRemoval(di, snapshotDatastoreMorId);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Records the new datastore under the discovery item of the original datastore, with
     * obsoleteImmediately set to false.
     */
    private void createDatastoreVolatileObject(VmwareDiscoveryItem discoveryItem, String datastoreMorId,
            String datastoreName) {
        try {
            ReportObjectCreatedRequest createRequest =
                    new ReportObjectCreatedRequest().setHvType(CommonConstants.HvType.VMWARE)
                            .setIntegrationObjectType(
                                    VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                            .setParentType(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM)
                            .setParentIdentifier(discoveryItem.getId().toString())
                            .setObjectType(VmwareConstants.TYPE.VMWARE_DATASTORE)
                            .setObjectIdentifier(datastoreMorId)
                            .setObjectName(datastoreName)
                            .setObsoleteImmediately(false);
            volatileObjectService.create(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Uses the same parent type, parent id, object type and datastore id as the creation request,
     * so the removal refers to the same recorded object.
     */
    private void reportDatastoreVolatileObjectRemoval(VmwareDiscoveryItem discoveryItem, String datastoreMorId) {
        try {
            ReportObjectRemovedRequest removeRequest =
                    new ReportObjectRemovedRequest().setHvType(CommonConstants.HvType.VMWARE)
                            .setIntegrationObjectType(
                                    VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                            .setParentType(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM)
                            .setParentIdentifier(discoveryItem.getId().toString())
                            .setObjectType(VmwareConstants.TYPE.VMWARE_DATASTORE)
                            .setObjectIdentifier(datastoreMorId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Cleans up the storage snapshot first, then either raises EventError298 and fails without
     * retry, or raises EventError299 and returns succeeded, depending on whether job options
     * require the storage snapshot.
     */
    private RunJobActionResponse handleAttachDatastoreActionFailed(Job job, JobRunContext jobRunContext,
            String snapshotId, String reason) {
        cleanupStorageSnapshot(job, jobRunContext);
        if (isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError298(job, snapshotId, reason));
            return RunJobActionResponse.failed().setCanRetry(false);
        }
        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError299(job, snapshotId, reason));
        return RunJobActionResponse.succeeded();
    }

}
