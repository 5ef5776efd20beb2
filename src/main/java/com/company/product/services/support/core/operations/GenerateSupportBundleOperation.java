/*
 * Builds a support bundle zip for a SupportBundle record and keeps the record's state in step with
 * the build. run takes an exclusive lock on the bundle, registers an Operation and marks the
 * bundle RUNNING, then calls generateContent. generateContent writes the zip into the support-data
 * folder: metadata first, then the optional sections each collection target selects, then any
 * attachment. Tenant-scoped data is read per tenant, mostly through RunAsClosure with that
 * tenant's identifier. Between steps the Operation's stop flag is checked, and a stop thrown as
 * IOException unwinds back to generateContent, which deletes the partial file and returns null, so
 * run cancels the bundle instead of failing it.
 */
package com.company.product.services.support.core.operations;

import com.company.product.api.support.supportBundle.LicensingInfoMetadata;
import com.company.product.api.support.supportBundle.SupportBundleConstants;
import com.company.product.api.support.supportBundle.SupportBundleMetadata;
import com.company.product.api.support.supportBundle.SupportBundleProductVersion;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventMaintenanceService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.model.SupportData;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.dto.EmailSettings;
import com.company.product.services.realtime.RealtimeReplicationLogsService;
import com.company.product.services.realtime.dto.CollectLogRequest;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.support.core.event.SupportBundleCreateFailedEvent;
import com.company.product.services.support.core.event.SupportBundleCreatedEvent;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskExecutorSupportData;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.ConversionUtils;
import com.company.product.utils.CustomFilenameFilter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.ThreadUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.zip.ZipUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.NetworkInterface;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean. Besides its own injected services, it uses members inherited from
 * AbstractSupportBundleOperation: gr, alerter, lockService, operationService and
 * supportBundleService.
 */
@Component
public class GenerateSupportBundleOperation extends AbstractSupportBundleOperation {
    @Autowired
    private StorageFolderService storageFolderService;
    /**
     * Used only to delete the bundle returned by getSecondToLastSupportBundle after a NONE or AUTO
     * bundle is built.
     */
    @Autowired
    private ManageSupportBundleOperation manageSupportBundleOperation;
    @Autowired
    private EventMaintenanceService eventMaintenanceService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private EmailService emailService;
    @Autowired
    private ConfigurationInfoService configurationInfoService;
    /**
     * Supplies the DatabaseConfiguration per tenant identifier, which decides between copying an
     * embedded H2 file and exporting an external database.
     */
    @Autowired
    private DatabaseManagementService databaseManagementService;
    /**
     * Exports a non-embedded tenant database into the temporary "externaldbdump" folder, whose
     * files are then zipped.
     */
    @Autowired
    private ExternalDatabaseService externalDatabaseService;
    @Autowired
    private RealtimeReplicationLogsService realtimeReplicationLogsService;
    /**
     * Pretty-printing serializer shared by every JSON entry: metadata, licensing, event and task
     * executor data.
     */
    private final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting().create();
    /**
     * Bundle layout version, written into metadata.txt as the metadata version field.
     */
    private static final int BUNDLE_FORMAT_VERSION = 7;
    /**
     * Divisor from nanoseconds to milliseconds, used on process CPU time: 2,500,000,000 ns /
     * 1,000,000 = 2500 ms.
     */
    private static final long TO_MILLIS = 1000000L;
    /**
     * System property keys that are left out of the Java properties section of the system info
     * entry.
     */
    private static final List<String> BUNDLE_JAVA_PROPERTIES_EXCLUDE_FILTER = Collections.singletonList("database.encryption.key");

    /**
     * Drives one build and records its outcome: created event on success, cancel when stopped,
     * FAILED state plus error and event on failure. The finally block runs on every exit,
     * including the early return for an already built bundle and the skipped lock failure.
     */
    public void run(final GenerateSupportBundleRequest request) throws SupportServiceException {
        // Declared before the try so catch and finally can read them. lock stays null when
        // lockExclusively throws, and the catch uses that to recognise a lock failure.
        LockResult lock = null;
        Operation operation = null;
        SupportBundle sb = null;

        try {
            sb = request.getSupportBundle();
            // Locking happens before reattach and registerOperation. A LockServiceException here
            // leaves lock null, operation null and the state unchanged.
            lock = lockExclusively(sb, toLockOwner(Lang.get("services.support.lock.create")), LockingConstants.LOCK_REASON.CREATE);
            // Later calls use the object returned by gr.reattach, not the one from the request.
            sb = gr.reattach(sb);
            operation = registerOperation(sb);
            // A bundle that already has a file name is treated as built. Returning here still
            // unlocks, unregisters and deletes the attachment in finally.
            if (sb.getFilename() != null) {
                return;
            }

            supportBundleService.updateState(sb, SupportBundle.STATE.RUNNING);
            if (request.isFromUI()) {
                Utils.sleepPeacefully(1500L);
            }

            // Returns null only when the operation was stopped during generation. In that case the
            // partial zip is already deleted and no target file is stored.
            File sbFile = this.generateContent(sb, storageFolderService.getFolder("support-data"), request.getAttachment(), request.getAttachmentName(), operation, request.getStartDate(), request.getEndDate(), request.getTimezoneId());
            if (sbFile != null) {
                // Stores the zip's name and byte length on the record before the created event
                // reads them back.
                supportBundleService.updateTargetFile(sb, sbFile.getName(), sbFile.length());
                // For the NONE and AUTO targets, the bundle returned by
                // getSecondToLastSupportBundle is removed after a successful build. A failed
                // removal is only reported, so the new bundle still counts as created.
                if (SupportBundle.TARGET.NONE.equals(sb.getTarget()) || SupportBundle.TARGET.AUTO.equals(sb.getTarget())) {
                    SupportBundle secondToLastSb = supportBundleService.getSecondToLastSupportBundle();
                    if (secondToLastSb != null) {
                        try {
                            manageSupportBundleOperation.remove(new RemoveSupportBundleRequest(secondToLastSb));
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
            }

            // sb is reattached again so the created event carries the name and size just stored. A
            // stopped operation, including a null sbFile, ends in cancelSupportBundle.
            if (!operation.isStopped()) {
                sb = gr.reattach(sb);
                alerter.eventInfo(EventConstants.SOURCE.SUPPORT, new SupportBundleCreatedEvent(sb.getName(), sb.getSize()));
            } else {
                this.cancelSupportBundle(sb);
            }
        } catch (Throwable t) {
            // a lock that could not be taken is silently skipped when the request allows it
            if (lock != null || !(t instanceof LockServiceException) || !request.isSkipOnLockFail()) {
                // Errors while recording the failure are only reported, so the original throwable
                // is still wrapped and thrown below.
                try {
                    supportBundleService.updateState(sb, SupportBundle.STATE.FAILED);
                    supportBundleService.addError(sb, SupportBundleError.TYPE.GENERIC, Utils.getDescription(t));
                } catch (SupportBundleServiceException e) {
                    alerter.error(e);
                }

                alerter.eventError(EventConstants.SOURCE.SUPPORT, new SupportBundleCreateFailedEvent(t));
                throw new SupportServiceException(t);
            }
        } finally {
            // Runs after success, failure, the early return and the swallowed lock failure. The
            // request's attachment file is deleted on every one of these paths, so callers must
            // not expect it to survive.
            lockService.unlock(lock);
            operationService.unregister(operation);
            FileUtils.deleteQuietly(request.getAttachment());
        }
    }

    /**
     * Checks the target folder, writes the zip and returns it. Any error, including the free-space
     * and folder checks, is caught at the end, which deletes the partial file and either returns
     * null (stopped) or wraps the error.
     */
    private File generateContent(SupportBundle sb, File targetDir, @N File attachment, @N String attachmentName, Operation operation, DateTime startDate, DateTime endDate, String timezoneId) throws SupportServiceException {
        File resultFile = null;

        try {
            // A null, missing or read-only folder skips straight to the wrong-folder exception
            // below.
            if (targetDir != null && targetDir.exists() && targetDir.canWrite()) {
                // Free-space guard: the configured minimum in MB is converted to bytes and
                // compared with the folder's usable space before any file is created.
                if (targetDir.getUsableSpace() < ConversionUtils.toBytes(CommonConstants.SB_MINIMUM_LOCAL_DISK_FREE_SPACE_MB)) {
                    throw new SupportServiceException(Lang.get("services.support.bundle.free.space", new Object[]{CommonConstants.SB_MINIMUM_LOCAL_DISK_FREE_SPACE_MB}));
                }

                this.alerter.l7info(Options.prefixedBy(new Identifiable[]{sb}), "services.support.bundle.creating", new Object[]{sb.getLogCollectionTarget(), sb.getDatabaseCollectionTarget(), sb.getSubsystemCollectionTarget(), sb.getSystemInfoCollectionTarget(), sb.getRepositoryMetadataCollectionTarget(), startDate, endDate, timezoneId});
                DateTime now = DatetimeUtils.getCurrentDatetime();
                // The file name is built from the current time in an English timestamp format and
                // made filename-safe with "-". Because TRUNCATE_EXISTING is used, an existing file
                // with the same name is overwritten.
                String fileName = Lang.get("services.support.bundle.default.fname", new Object[]{RenderingUtils.prettyDateEn(now, LocaleUtils.getTimestampFormat4En())});
                String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");
                resultFile = new File(targetDir, fullFileName);

                // The channel is opened before the zip stream and closed after it, in the outer
                // finally.
                FileChannel fileChannel = FileChannel.open(resultFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                Throwable channelError = null;

                ZipOutputStream zos;
                try {
                    // Chain: zip entries, then a buffer, then the channel's stream. Closing zos
                    // also closes the channel, because closing a stream from
                    // Channels.newOutputStream closes its channel. The later fileChannel.close()
                    // on an already closed channel has no effect.
                    zos = new ZipOutputStream(new BufferedOutputStream(Channels.newOutputStream(fileChannel)));
                    Throwable zipError = null;

                    try {
                        zos.setComment(Lang.get("services.support.bundle.zip.description", new Object[]{VersionService.getProductVersion().getProductName()}));
                        // metadata.txt is always written first. The sections after it depend on
                        // the collection targets.
                        this.addMetadataToBundle(sb, zos);
                        if (sb.getSubsystemCollectionTarget() != SupportBundle.SUBSYSTEM_COLLECTION_TARGET.NONE) {
                            this.addSubsystemSupportDataToBundle(sb, zos, sb.getSubsystemCollectionTarget());
                        }

                        // System info and the thread dump are added only when the current user is
                        // in the master tenant. Otherwise the target is ignored without notice.
                        if (sb.getSystemInfoCollectionTarget() != SupportBundle.SYSTEM_INFO_COLLECTION_TARGET.NONE && AuthenticationInfoService.isCurrentUserMasterTenant()) {
                            this.addSystemInfoToBundle(sb, zos);
                            this.addThreadDumpToBundle(zos);
                        }

                        // Always written, even when no client info is set. PrintStream.print
                        // writes the text "null" for a null string.
                        this.addApiClientInfoToBundle(sb.getApiClientInfo(), zos);
                        if (sb.getLogCollectionTarget() != SupportBundle.LOG_COLLECTION_TARGET.NONE) {
                            this.addLogsToBundle(zos, sb.getLogCollectionTarget(), operation, startDate, endDate, timezoneId);
                        }

                        if (sb.getRepositoryMetadataCollectionTarget() != SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.NONE) {
                            this.addRepositoryMetadataToBundle(zos, sb.getRepositoryMetadataCollectionTarget(), operation);
                        }

                        if (sb.getDatabaseCollectionTarget() != SupportBundle.DATABASE_COLLECTION_TARGET.NONE) {
                            this.addDatabasesToBundle(zos, sb.getDatabaseCollectionTarget(), operation);
                        }

                        // The attachment is added under the attachments folder with the caller's
                        // name. run deletes the source file afterwards.
                        if (attachment != null && attachment.exists()) {
                            ZipUtils.addFileToZip(zos, attachment, SupportBundleConstants.FOLDER_ATTACHMENTS, attachmentName, operation, true);
                        }

                        // finish writes the zip's central directory. Without it the archive would
                        // not be readable.
                        zos.finish();
                    } catch (Throwable t) {
                        // Keeps the first error so that a failure in close is attached to it as
                        // suppressed instead of replacing it.
                        zipError = t;
                        throw t;
                    } finally {
                        if (zos != null) {
                            if (zipError != null) {
                                try {
                                    zos.close();
                                } catch (Throwable closeError) {
                                    zipError.addSuppressed(closeError);
                                }
                            } else {
                                zos.close();
                            }
                        }

                    }
                } catch (Throwable t) {
                    // Same pattern one level out: a close failure on the channel is added as
                    // suppressed to the error from the zip block.
                    channelError = t;
                    throw t;
                } finally {
                    if (fileChannel != null) {
                        if (channelError != null) {
                            try {
                                fileChannel.close();
                            } catch (Throwable closeError) {
                                channelError.addSuppressed(closeError);
                            }
                        } else {
                            fileChannel.close();
                        }
                    }

                }

                // Reached only after both the zip stream and the channel closed without error.
                return resultFile;
            } else {
                throw new SupportServiceException(Lang.get("services.support.bundle.wrong.dir", new Object[]{targetDir}));
            }
        } catch (Throwable t) {
            // Any failure removes the partial zip, so no half-written bundle stays in the folder.
            if (resultFile != null) {
                FileUtils.deleteQuietly(resultFile);
            }

            // A stop surfaces as IOException("stopped") from assertNotStopped. Returning null here
            // lets run cancel the bundle rather than mark it FAILED. Any other error, even one
            // thrown after a stop, is wrapped in SupportServiceException.
            if (operation.isStopped()) {
                return null;
            } else {
                throw new SupportServiceException(t);
            }
        }
    }

    /**
     * Writes three entries in order: licensing, events and task executor. An IOException from any
     * of them aborts the bundle.
     */
    private void addSubsystemSupportDataToBundle(SupportBundle sb, ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        addLicensingSupportData(zos, target);
        addEventSupportData(zos, target);
        addTaskExecutorSupportData(zos, target);
    }

    /**
     * CURRENT_TENANT writes one event file for the current tenant. ALL_TENANTS writes one per
     * enabled local tenant, master included, each collected under that tenant's identifier. NONE
     * never reaches this method, and other values throw FeatureNotSupportedException.
     */
    private void addEventSupportData(ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        switch (target) {
            case CURRENT_TENANT:
                this.addEventSupportData(zos, this.multitenancyInfoService.getTenantInfo().getIdentifier());
                break;
            case ALL_TENANTS:
                Map<String, TenantInfo> tenants = this.multitenancyInfoService.getEnabledLocalTenantsWithMaster();

                for (final TenantInfo ti : tenants.values()) {
                    (new RunAsClosure() {
                        public <T> T execute() throws Exception {
                            GenerateSupportBundleOperation.this.addEventSupportData(zos, ti.getIdentifier());
                            return null;
                        }
                    }).runAsSystemNoException(ti.getIdentifier());
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }

    }

    private void addEventSupportData(ZipOutputStream zos, String tid) throws IOException {
        // FILE_EVENT_INFO is formatted with the tenant id, so each tenant gets its own entry under
        // state/events. Two tenants with the same id would repeat an entry name, and
        // ZipOutputStream rejects that with a ZipException.
        String fileName = MessageFormat.format(SupportBundleConstants.FILE_EVENT_INFO, new Object[]{tid});
        zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FOLDER_EVENTS + "/" + fileName));
        // The PrintStream is flushed but never closed, because closing it would close zos and end
        // the whole archive. The JSON itself is written by JsonWriter straight into zos.
        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
        try {
            EventSupportData supportData = eventMaintenanceService.collectSupportData();
            JsonWriter writer = com.company.product.utils.serialization.SerializationUtils.createJsonWriter(zos);
            gson.toJson(supportData, EventSupportData.class, writer);
            writer.flush();
        } catch (EventServiceException e) {
            throw new IOException(e);
        } finally {
            osw.flush();

            // closeEntry runs even after a collection error, so the next entry can start. A
            // failure here is only reported.
            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Writes one JSON entry for the task executor state, whatever the target. Any exception from
     * collection is turned into an IOException.
     */
    private void addTaskExecutorSupportData(ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        String fileName = SupportBundleConstants.FILE_TASK_EXECUTOR_INFO;
        zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + fileName));
        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());

        try {
            TaskExecutorSupportData supportData = taskExecutorService.collectSupportData();
            JsonWriter writer = com.company.product.utils.serialization.SerializationUtils.createJsonWriter(zos);
            gson.toJson(supportData, TaskExecutorSupportData.class, writer);
            writer.flush();
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            osw.flush();

            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * One text entry holds a tenant note, then a header and a JSON block for each tenant. With
     * CURRENT_TENANT a blank line and a closing separator follow; with ALL_TENANTS they do not.
     */
    private void addLicensingSupportData(ZipOutputStream zos, SupportBundle.SUBSYSTEM_COLLECTION_TARGET target) throws IOException {
        zos.putNextEntry(new ZipEntry(LicensingInfoMetadata.TARGET_FILE));
        // println passes its bytes straight on to zos, and each JsonWriter is flushed after its
        // object. Text and JSON therefore land in the entry in call order.
        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());

        try {
            String sep = Lang.get("services.support.bundle.section0");
            osw.println(Lang.get("services.support.bundle.tenant.note"));
            switch (target) {
                case CURRENT_TENANT:
                    this.writeLicenseSupportDataForTenant(zos, osw, sep, this.multitenancyInfoService.getTenantInfo());
                    osw.println();
                    osw.println(sep);
                    break;
                case ALL_TENANTS:
                    Map<String, TenantInfo> tenants = this.multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                    for (TenantInfo ti : tenants.values()) {
                        this.writeLicenseSupportDataForTenant(zos, osw, sep, ti);
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported target: " + target);
            }
        } finally {
            osw.flush();

            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }

        }
    }

    /**
     * Licensing data is read under the tenant's identifier. The header lines use CRLF explicitly,
     * whatever the platform's line separator.
     */
    private void writeLicenseSupportDataForTenant(ZipOutputStream zos, PrintStream osw, String sep, final TenantInfo ti) throws IOException {
        SupportData supportData = (SupportData) (new RunAsClosure() {
            public <T> T execute() throws Exception {
                return (T) GenerateSupportBundleOperation.this.licensingService.getSupportData();
            }
        }).runAsSystemNoException(ti.getIdentifier());
        osw.println("\r\n\r\n" + sep + "\r\n" + Lang.get("services.support.bundle.tenant", new Object[]{ti.getName(), ti.getIdentifier()}) + "\r\n" + sep + "\r\n");
        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        gson.toJson(supportData, SupportData.class, writer);
        writer.flush();
    }

    /**
     * The bundle's identity, product and licensing facts go into metadata.txt as one JSON object.
     * The entry is closed without a finally, so a failure here leaves it open and aborts the
     * bundle.
     */
    private void addMetadataToBundle(SupportBundle sb, ZipOutputStream zos) throws IOException {
        String deploymentUuid = configurationInfoService.getProductInstallationUuid();
        EmailSettings settings = emailService.getConfiguration();
        // The global sender address is used only when the email settings are valid, otherwise it
        // is an empty string. automatic is true only for the CALL_HOME_SCHEDULED target, and
        // maintenanceIsValid is the negation of isMaintenanceHasEnded.
        SupportBundleMetadata metadata = (new SupportBundleMetadata())
                .setUuid(sb.getUuid())
                .setName(sb.getName())
                .setBackEmail(sb.getBackEmail())
                .setGlobalFromEmail(settings.isValid() ? settings.getFrom() : "")
                .setDescription(sb.getDescription())
                .setVersion(BUNDLE_FORMAT_VERSION)
                .setProductVersion(this.toSupportBundleVersion(BrandingResolver.getApplicationProductVersion()))
                .setMultitenancyEnabled(VersionService.isMultitenantMode())
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setLicenseSerial(licensingService.getLicenseSerial())
                .setAutomatic(SupportBundle.TARGET.CALL_HOME_SCHEDULED.equals(sb.getTarget()))
                .setDeploymentUuid(deploymentUuid)
                .setMaintenanceIsValid(!licensingService.isMaintenanceHasEnded());

        zos.putNextEntry(new ZipEntry("metadata.txt"));
        JsonWriter writer = com.company.product.utils.serialization.SerializationUtils.createJsonWriter(zos);
        gson.toJson(metadata, SupportBundleMetadata.class, writer);
        writer.flush();
        zos.closeEntry();
    }

    /**
     * Writes a single plain-text entry with localized section headers: environment, Java
     * properties, storage, network, JVM, OS and platform command output. Failures in the
     * storage-folder and extended OS parts are only reported. Other errors propagate, and
     * closeEntry still runs.
     */
    private void addSystemInfoToBundle(SupportBundle sb, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_SYSTEM_INFO));
        PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
        try {
            String sep = Lang.get("services.support.bundle.section0");
            // [Env vars]
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section1"));
            osw.println(sep);
            osw.println(new SerializationUtils.PrettyPrintingMap<>(System.getenv()));
            osw.println();

            // [Java properties]
            Map<Object, Object> filteredSystemPropertiesMap =
                    System.getProperties().entrySet().stream()
                            .filter(p -> !BUNDLE_JAVA_PROPERTIES_EXCLUDE_FILTER.contains(String.valueOf(p.getKey())))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // The map built above drops every key listed in BUNDLE_JAVA_PROPERTIES_EXCLUDE_FILTER,
            // comparing each key as a string.
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section2"));
            osw.println(sep);
            osw.println(new SerializationUtils.PrettyPrintingMap<>(filteredSystemPropertiesMap));
            osw.println();

            // [Storage]
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section3"));
            osw.println(sep);
            for (File root : File.listRoots()) {
                // Integer division truncates to whole MB: 1,610,612,736 bytes / 1,048,576 = 1536
                // MB, and anything under 1 MB shows as 0.
                osw.println("[" + root.getAbsolutePath() + "]: total " + root.getTotalSpace() / (1024*1024) + " MB, usable " + root.getUsableSpace() / (1024*1024) + " MB");
            }
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section3.note"));
            try {
                // Relative path, so it resolves against the process working directory. The line is
                // printed only when that folder exists.
                File productFolder = new File("userdata");
                if (productFolder.exists()) {
                    FileStore store = Files.getFileStore(productFolder.toPath());
                    osw.println("[" + productFolder.getAbsolutePath() + "]: free " + store.getTotalSpace() / (1024*1024) + " MB, usable " + store.getUsableSpace() / (1024*1024) + " MB");
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
            osw.println();

            // [NICs]
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section4"));
            osw.println(sep);
            // The host name is printed first, then each interface through
            // NetworkInterfaceDecorator, joined with CRLF.
            osw.println(Lang.get("services.support.bundle.hostname", new Object[] { NetUtils.getHostname() }));
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            List<SerializationUtils.NetworkInterfaceDecorator> nics = new ArrayList<>();
            while (netInterfaces.hasMoreElements()) {
                nics.add(SerializationUtils.NetworkInterfaceDecorator.decorate(netInterfaces.nextElement()));
            }
            osw.println(StringUtils.join(nics.toArray(), "\r\n"));
            osw.println();

            // [Hardware] JVM info - high level
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section5"));
            osw.println(sep);

            MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            // Uptime comes from the runtime bean in milliseconds and is rendered as readable text.
            osw.println("JVM uptime: " + RenderingUtils.prettyMilliseconds(runtimeMxBean.getUptime()));
            osw.println("MemoryMXBean: Heap: " + mem.getHeapMemoryUsage().toString());
            osw.println("MemoryMXBean: Non-heap: " + mem.getNonHeapMemoryUsage().toString());
            final Runtime runtime = Runtime.getRuntime();
            osw.println("Runtime: total memory: " + RenderingUtils.prettyBytes(runtime.totalMemory()) + ", free memory: " + RenderingUtils.prettyBytes(runtime.freeMemory()) + ", max memory: " + RenderingUtils.prettyBytes(runtime.maxMemory()));
            osw.println();

            // [Hardware] Generic operating system properties
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section6"));
            osw.println(sep);
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            osw.println("Name: " + OsUtils.getOsName() + " " + os.getArch() + " " + os.getVersion());
            osw.println("Processors available to JVM (mind Intel HT): " + os.getAvailableProcessors());
            // getSystemLoadAverage returns a negative value when the platform cannot supply a load
            // average.
            osw.println("System load average: " + os.getSystemLoadAverage());
            // [Hardware] Sun extensions
            try {
                // These values exist only on the com.sun subtype of the bean, so other JVMs skip
                // the block. CPU load readings are fractions from 0 to 1, or negative when not
                // available.
                if (os instanceof com.sun.management.OperatingSystemMXBean) {
                    com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
                    osw.println("System CPU load: " + sunOs.getSystemCpuLoad());
                    osw.println("Process CPU load: " + sunOs.getProcessCpuLoad());
                    // getProcessCpuTime is in nanoseconds; dividing by TO_MILLIS gives
                    // milliseconds for prettyMilliseconds.
                    osw.println("Process CPU time: " + RenderingUtils.prettyMilliseconds(sunOs.getProcessCpuTime()/TO_MILLIS));
                    osw.println("Memory: total available (depends on x32/x64 process): "
                            + RenderingUtils.prettyBytes(sunOs.getTotalPhysicalMemorySize())
                            + ", free: " + RenderingUtils.prettyBytes(sunOs.getFreePhysicalMemorySize())
                            + ", committed virtual (amount of virtual memory that is guaranteed to be available to the running process): "
                            + RenderingUtils.prettyBytes(sunOs.getCommittedVirtualMemorySize())
                    );
                    osw.println("Swap total: " + RenderingUtils.prettyBytes(sunOs.getTotalSwapSpaceSize()) + ", swap free: " + RenderingUtils.prettyBytes(sunOs.getFreeSwapSpaceSize()));
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
            osw.println();

            // [Hardware] Platform-specific properties
            osw.println(sep);
            osw.println(Lang.get("services.support.bundle.section7"));
            osw.println(sep);
            // Windows runs only the ver command; every other OS gets the Linux command set.
            if (OsUtils.isWindows()) {
                dumpWindowsProperties(osw);
            } else {
                dumpLinuxProperties(osw);
            }
            osw.println();
        } finally {
            osw.flush();

            try {
                zos.closeEntry();
            } catch (Throwable t) {
                alerter.error(t);
            }

        }
    }

    /**
     * Each command goes through dumpTo on its own, so a command that is missing or fails loses
     * only its own line.
     */
    private static void dumpLinuxProperties(PrintStream osw) {
        dumpTo(osw, ">uname -a: ", "uname -a");
        dumpTo(osw, ">uname -m: ", "uname -m");
        dumpTo(osw, ">lsb_release -a: ", "lsb_release -a");
        dumpTo(osw, ">cat /proc/meminfo: ", "cat /proc/meminfo");
        dumpTo(osw, ">cat /proc/cpuinfo: ", "cat /proc/cpuinfo");
        dumpTo(osw, ">ulimit -a: ", "ulimit -a");
        dumpTo(osw, ">ss -ape: ", "ss -ape");
    }

    private static void dumpWindowsProperties(PrintStream osw) {
        dumpTo(osw, ">ver: ", "cmd /c ver");
    }

    /**
     * Output is printed after its prefix. Any failure, including a missing command, is swallowed,
     * so the section never aborts the bundle.
     */
    private static void dumpTo(PrintStream osw, String prefix, String command) {
        try {
            osw.println(prefix + OsUtils.execReadToString(command, true));
        } catch (Throwable t) {
            // may fail
        }
    }

    /**
     * Every failure, including putNextEntry, is reported and swallowed, so a thread dump problem
     * never aborts the bundle.
     */
    private void addThreadDumpToBundle(ZipOutputStream zos) {
        try {
            zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_THREAD_DUMP));
            PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
            try {
                // The dump is stamped with the current time in the format from
                // getTimestampFormat9.
                ThreadUtils.dumpStack(osw, "com.product", RenderingUtils::prettyDuration, RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat9()));
            } finally {
                osw.flush();

                try {
                    zos.closeEntry();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Errors are reported and swallowed, as for the thread dump, so this entry never aborts the
     * bundle.
     */
    private void addApiClientInfoToBundle(@N String apiClientInfo, ZipOutputStream zos) {
        try {
            zos.putNextEntry(new ZipEntry(SupportBundleConstants.FOLDER_STATE + "/" + SupportBundleConstants.FILE_API_CLIENT_INFO));
            PrintStream osw = new PrintStream(zos, false, StandardCharsets.UTF_8.name());
            try {
                osw.print(apiClientInfo);
            } finally {
                osw.flush();

                try {
                    zos.closeEntry();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * CURRENT_TENANT copies one database. ALL_TENANTS works only in multitenant mode on the master
     * tenant; otherwise nothing is added and nothing is logged. It adds the "0" database first,
     * then each tenant from getTenants.
     */
    private void addDatabasesToBundle(ZipOutputStream zos, SupportBundle.DATABASE_COLLECTION_TARGET target, Operation operation) throws IOException {
        switch(target) {
            case CURRENT_TENANT:
                this.addDatabase(this.multitenancyInfoService.getTenantInfo().getIdentifier(), zos, operation);
                break;
            case ALL_TENANTS:
                if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
                    return;
                }

                this.addDatabase("0", zos, operation);
                for (TenantInfo ti : this.multitenancyInfoService.getTenants().values()) {
                    this.addDatabase(ti.getIdentifier(), zos, operation);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }

    }

    private void addDatabase(String tid, ZipOutputStream zos, Operation operation) throws IOException {
        // The second argument is true only for tid "0". Every entry goes under databases/<tid>/db.
        DatabaseConfiguration masterConfiguration = databaseManagementService.getConfigurationFor(tid, tid.equals("0"));
        String pathInZip = new StringBuilder().append(SupportBundleConstants.FOLDER_DATABASES).append("/").append(tid).append("/").append("db").toString();

        // Embedded case: copies the main H2 file, or the alternative file when the main one is
        // absent. If neither exists, a warning is logged and nothing is added.
        if (masterConfiguration.isEmbedded()) {
            File dbFile = masterConfiguration.getH2DatabaseFile();
            if(!dbFile.exists()) {
                alerter.l7warn("services.support.bundle.no.default.h2.db", tid);
                dbFile = masterConfiguration.getH2AlternativeDatabaseFile();
            }

            if(dbFile.exists()) {
                try {
                    ZipUtils.addFileToZip(zos, dbFile, pathInZip, (String)null, operation, true);
                } catch (IOException io) {
                    alerter.error(io);
                    String errorMessage = ExceptionUtils.getStackTrace(io);
                    ZipUtils.addFileToZip(zos, errorMessage, pathInZip, SupportBundleConstants.FILE_DB_ERROR, operation);
                }
            } else {
                alerter.l7warn("services.support.bundle.no.h2.db", tid);
            }
        } else {
            // External case: exports into a fixed folder relative to the working directory. The
            // folder is created, or emptied if it exists, before the export and deleted in
            // finally.
            String path = "externaldbdump";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            } else {
                FileUtils.cleanDirectory(folder);
            }

            try {
                externalDatabaseService.exportDatabase(path, tid);
                File filesDir = new File(path);
                if (filesDir.exists() && filesDir.isDirectory() && filesDir.canRead()) {
                    // Every exported file is added, subfolders included. An empty export adds
                    // nothing.
                    Collection<File> files = FileUtils.listFiles(filesDir, (String[])null, true);
                    if (!files.isEmpty()) {
                        ZipUtils.addFilesToZip(zos, files, pathInZip, operation, true, false);
                    }
                }
            } catch (Exception ex) {
                alerter.error(ex);
                String errorMessage = ExceptionUtils.getStackTrace(ex);
                ZipUtils.addFileToZip(zos, errorMessage, pathInZip, SupportBundleConstants.FILE_DB_ERROR, operation);
            } finally {
                FileUtils.deleteDirectory(folder);
            }
        }

    }

    /**
     * ALL_TENANTS outside a multitenant master returns at once, with no product, transporter or
     * replication logs. Transporter and replication logs are gathered per tenant first; product
     * logs follow only if the operation is still running.
     */
    private void addLogsToBundle(ZipOutputStream zos, SupportBundle.LOG_COLLECTION_TARGET target, Operation operation, DateTime startDate, DateTime endDate, String timezoneId) throws IOException {
        if (target == SupportBundle.LOG_COLLECTION_TARGET.ALL_TENANTS && (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant())) {
            return;
        }

        String path;
        switch (target) {
            case CURRENT_TENANT:
                String currentTenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
                path = LoggingServiceImpl.getTenantLogPath(currentTenantIdentifier);
                // With false, assigned transporters are not skipped for a single tenant.
                // ALL_TENANTS below passes true.
                addTransporterLogs(zos, currentTenantIdentifier, operation, startDate, endDate, timezoneId, false);
                addRealtimeReplicationLogs(zos, currentTenantIdentifier, operation);
                break;
            case ALL_TENANTS:
                path = LoggingServiceImpl.getLogPath();
                Map<String, TenantInfo> tenants = this.multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (TenantInfo next : tenants.values()) {
                    addTransporterLogs(zos, next.getIdentifier(), operation, startDate, endDate, timezoneId, true);
                    addRealtimeReplicationLogs(zos, next.getIdentifier(), operation);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }
        assertNotStopped(operation);
        addProductLogs(zos, operation, path, target, startDate, endDate);
    }

    /**
     * ALL_TENANTS walks only the direct subfolders of the log path, so files lying directly in it
     * are not added. Without dates every file is added recursively. With either date only the
     * direct children that CustomFilenameFilter accepts are added, with no recursion.
     */
    private void addProductLogs(ZipOutputStream zos, Operation operation, String path, SupportBundle.LOG_COLLECTION_TARGET target, DateTime startDate, DateTime endDate) throws IOException {
        File logsDir = new File(path);
        if (target.equals(SupportBundle.LOG_COLLECTION_TARGET.ALL_TENANTS)) {
            File folder = new File(path);
            File[] childFolders = folder.listFiles((dir, name) -> new File(dir, name).isDirectory());

            for (File childFolder : childFolders) {
                if (childFolder.exists() && childFolder.isDirectory() && childFolder.canRead()) {
                    Collection<File> log;
                    if (startDate == null && endDate == null) {
                        log = FileUtils.listFiles(childFolder, (String[]) null, true);
                    } else {
                        CustomFilenameFilter filter = new CustomFilenameFilter(startDate, endDate);
                        log = Arrays.asList(childFolder.listFiles(filter));
                    }
                    if (!log.isEmpty()) {
                        ZipUtils.addFilesToZip(zos, log, null, operation, true, false);
                    }
                }
            }
        } else {
            if (logsDir.exists() && logsDir.isDirectory() && logsDir.canRead()) {
                Collection<File> logs;
                if (startDate == null && endDate == null) {
                    logs = FileUtils.listFiles(logsDir, (String[]) null, true);
                } else {
                    CustomFilenameFilter filter = new CustomFilenameFilter(startDate, endDate);
                    logs = Arrays.asList(logsDir.listFiles(filter));
                }
                if (!logs.isEmpty()) {
                    ZipUtils.addFilesToZip(zos, logs, null, operation, true, false);
                }
            }
        }
    }

    private void addTransporterLogs(ZipOutputStream zos, final String tid, final Operation operation, DateTime startDate, DateTime endDate, String timezoneId, boolean skipAssignedTransporters) throws IOException {
        alerter.l7info("services.support.bundle.request.transporter.logs", tid, startDate, endDate, timezoneId);
        // Each bound becomes unix time in the given time zone. A missing bound stays null and is
        // passed on as null.
        final Long startDateUnixTime = startDate != null ? DatetimeUtils.unixTime(startDate, timezoneId) : null;
        final Long endDateUnixTime = endDate != null ? DatetimeUtils.unixTime(endDate, timezoneId) : null;
        // Collection runs under the tenant's identifier, in parallel, and reports progress to the
        // operation's listener.
        CollectTransporterFilesResponse response = (CollectTransporterFilesResponse) (new RunAsClosure() {
            public <T> T execute() throws Exception {
                CollectTransporterFilesRequest request = (new CollectTransporterFilesRequest(operation.getProgressListener())).setRunParallelCollection(true).setStartDateUnixTime(startDateUnixTime).setEndDateUnixTime(endDateUnixTime).setSkipAssignedTransporters(skipAssignedTransporters);
                return (T) transporterService.collectTransporterLogs(request);
            }
        }).runAsSystemNoException(tid);
        if (response != null && response.getCollectedFiles() != null && response.getCollectedFiles().length != 0) {
            CollectTransporterFilesResponse.CollectedFileHolder[] logHolders = response.getCollectedFiles();
            List<File> files = new ArrayList<>(logHolders.length);
            // The stop check sits after collection and before any file is added to the zip.
            assertNotStopped(operation);
            try {
                for (CollectTransporterFilesResponse.CollectedFileHolder logHolder : logHolders) {
                    // Holders with no file or an empty file are skipped with a warning naming the
                    // transporter. The others go under transporterLogs.
                    if (logHolder.getFile() != null && logHolder.getFile().length() > 0L) {
                        files.add(logHolder.getFile());
                    } else {
                        this.alerter.l7warn("services.support.bundle.no.transporter.logs", new Object[]{tid, logHolder.getTransporterName()});
                    }
                }

                ZipUtils.addFilesToZip(zos, files, "transporterLogs", operation, true, false);
            } finally {
                // Deletes the collected files that were added, even when zipping fails or stops
                // midway.
                for (File f : files) {
                    FileUtils.deleteQuietly(f);
                }
            }
        } else {
            // Logged when nothing came back for this tenant; the bundle continues without these
            // logs.
            this.alerter.l7warn("services.support.bundle.no.logs", new Object[]{tid});
        }
    }

    /**
     * Same flow as the transporter logs, but for replication logs: collected under the tenant's
     * identifier, stop checked, non-empty files zipped under realtimeReplicationLogs, then
     * deleted.
     */
    private void addRealtimeReplicationLogs(ZipOutputStream zos, final String tid, final Operation operation) throws IOException {
        CollectLogResponse response = (CollectLogResponse) (new RunAsClosure() {
            public <T> T execute() throws Exception {
                CollectLogRequest request = (new CollectLogRequest(operation.getProgressListener()));
                return (T) realtimeReplicationLogsService.run(request);
            }
        }).runAsSystemNoException(tid);
        assertNotStopped(operation);
        if (response != null && response.getCollectedFiles() != null && !response.getCollectedFiles().isEmpty()) {
            List<CollectLogResponse.CollectedFileHolder> logHolders = response.getCollectedFiles();
            List<File> files = new ArrayList<>(logHolders.size());
            try {
                for (CollectLogResponse.CollectedFileHolder logHolder : logHolders) {
                    if (logHolder.getFile() != null && logHolder.getFile().length() > 0L) {
                        files.add(logHolder.getFile());
                    } else {
                        // Reuses the transporter warning key, passing the holder's host instead of
                        // a transporter name.
                        this.alerter.l7warn("services.support.bundle.no.transporter.logs", new Object[]{tid, logHolder.getHost()});
                    }
                }

                ZipUtils.addFilesToZip(zos, files, "realtimeReplicationLogs", operation, true, false);
            } finally {
                for (File f : files) {
                    FileUtils.deleteQuietly(f);
                }
            }
        } else {
            this.alerter.l7warn("services.support.bundle.no.logs", new Object[]{tid});
        }
    }

    /**
     * Same tenant gating as the logs: ALL_TENANTS outside a multitenant master adds nothing. The
     * stop check comes after every tenant is processed.
     */
    private void addRepositoryMetadataToBundle(ZipOutputStream zos, SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET target, Operation operation) throws IOException {
        if (target == SupportBundle.REPOSITORY_METADATA_COLLECTION_TARGET.ALL_TENANTS && (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant())) {
            return;
        }
        switch (target) {
            case CURRENT_TENANT:
                String currentTenantIdentifier = MultitenancyInfoService.getTenantIdentifier();
                this.addTransporterRepositoryMetadata(zos, currentTenantIdentifier, operation);
                break;
            case ALL_TENANTS:
                Map<String, TenantInfo> tenants = this.multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (final TenantInfo ti : tenants.values()) {
                    this.addTransporterRepositoryMetadata(zos, ti.getIdentifier(), operation);
                }
                break;
            default:
                throw new FeatureNotSupportedException("unsupported target: " + target);
        }

        this.assertNotStopped(operation);
    }

    /**
     * Collects repository metadata under the tenant's identifier and zips the non-empty files
     * under repositoryMetadata. The collected files are deleted afterwards even when zipping
     * fails.
     */
    private void addTransporterRepositoryMetadata(ZipOutputStream zos, final String tid, final Operation operation) throws IOException {
        CollectTransporterFilesResponse response = (CollectTransporterFilesResponse) (new RunAsClosure() {
            public <T> T execute() throws Exception {
                CollectTransporterFilesRequest request = (new CollectTransporterFilesRequest(operation.getProgressListener()));
                return (T) transporterService.collectTransporterRepositoryMetadata(request);
            }
        }).runAsSystemNoException(tid);
        this.assertNotStopped(operation);
        if (response != null && response.getCollectedFiles() != null && response.getCollectedFiles().length != 0) {
            CollectTransporterFilesResponse.CollectedFileHolder[] logHolders = response.getCollectedFiles();
            List<File> files = new ArrayList<>(logHolders.length);
            try {
                for (CollectTransporterFilesResponse.CollectedFileHolder logHolder : logHolders) {
                    if (logHolder.getFile() != null && logHolder.getFile().length() > 0L) {
                        files.add(logHolder.getFile());
                    } else {
                        this.alerter.l7warn("services.support.bundle.no.transporter.repository.metadata", new Object[]{tid, logHolder.getTransporterName()});
                    }
                }

                ZipUtils.addFilesToZip(zos, files, "repositoryMetadata", operation, true, false);
            } finally {
                for (File f : files) {
                    FileUtils.deleteQuietly(f);
                }
            }
        } else {
            this.alerter.l7warn("services.support.bundle.no.repository.metadata", new Object[]{tid});
        }
    }

    /**
     * Copies the version fields into the API type by position, so the argument order must match
     * that constructor's parameter order.
     */
    private SupportBundleProductVersion toSupportBundleVersion(ProductVersion version) {
        return new SupportBundleProductVersion(
                version.getWebsiteUrl(),
                version.getSupportEmail(),
                version.getSalesEmail(),
                version.getProductUuid(),
                version.getUpdateCheckUrl(),
                version.getHelpCenterUrl(),
                version.getCompany(),
                version.getProductName(),
                version.getVersion(),
                version.getShortVersion(),
                version.getBuild(),
                version.getCopyright(),
                version.getReleaseDate()
        );
    }

    /**
     * The only way a stop is signalled during generation. The IOException reaches
     * generateContent's catch, which returns null because isStopped is true.
     */
    private void assertNotStopped(Operation operation) throws IOException {
        if (operation.isStopped()) {
            throw new IOException("stopped");
        }
    }
}
