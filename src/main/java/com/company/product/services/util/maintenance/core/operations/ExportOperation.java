/*
 * Runs and tracks a per-tenant export of product data into a zip bundle, which can be mailed or
 * AES-encrypted. createExportBundle moves the tenant's ExportState to RUNNING under LOCK. It then
 * calls runCreateExportBundle directly or queues it as a task. That method estimates the size,
 * checks free space, collects state from each ProductMigrationAware bean the context returns and
 * writes the zip through exportTo, with a metadata entry first. Its finally block records
 * SUCCEEDED or FAILED, and getExportBundle and deleteExportBundle act only on those finished
 * states. runExport is a second path that builds the bundle through inherited steps and can
 * encrypt it with a stored credential.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest;
import com.company.product.services.util.maintenance.core.call.CreateExportBundleRequest.TARGET;
import com.company.product.services.util.maintenance.core.call.EstimateExportBundleResponse;
import com.company.product.services.util.maintenance.core.events.BundleExportFinishedEvent;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.interfaces.ProductMigrationAware;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.maintenance.core.model.ExportState;
import com.company.product.services.util.maintenance.core.model.ExportState.STATE;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Keeps no per-run fields; all run data lives in stateHolder, so one instance serves every tenant
 * and concurrent runs are separated only by tenant.
 */
@Component
public class ExportOperation extends AbstractMigrationOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private EmailService emailService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private CredentialService credentialService;

    /**
     * Static, so it is shared by all tenants; every read or write of stateHolder in this class
     * happens inside it, which makes each check and state transition atomic with respect to the
     * others.
     */
    private final static Object LOCK = new Object();

    /**
     * Holds one ExportState per tenant and stays null until that tenant first starts an export;
     * the methods below treat null the same as ABSENT.
     */
    private TenantLocal<ExportState> stateHolder = new TenantLocal<>();

    /**
     * Headroom factor applied to the size estimate before comparing it with the temp folder's free
     * space.
     */
    private static final double FREE_SPACE_SAFE_RATIO = 1.2;

    /*
     * API
     */

    public ExportState getExportState() {
        ExportState result;
        synchronized (LOCK) {
            ExportState existing = stateHolder.get();
            // Returns a fresh ExportState built from the stored one rather than the stored object
            // itself, so callers cannot change the tenant's state outside LOCK.
            result = existing == null ?
                    new ExportState().setState(STATE.ABSENT) :
                    new ExportState().setState(existing.getState()).setFailureReason(existing.getFailureReason()).setExportBundle(existing.getExportBundle());
        }
        return result;
    }

    public EstimateExportBundleResponse estimateExportBundle() throws MaintenanceServiceException {
        try {
            // Sum of every module estimate; an IOException from any bean is wrapped for the
            // caller.
            BigInteger totalSize = estimate();
            return new EstimateExportBundleResponse().setSize(totalSize);
        } catch (IOException e) {
            throw new MaintenanceServiceException(e);
        }
    }

    public File createExportBundle(CreateExportBundleRequest request) throws MaintenanceServiceException {
        // A queued run returns null, so a FILE target, which needs the file handed back, is
        // accepted only synchronously.
        if (request.isAsync() && request.getTarget() == TARGET.FILE) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.export.async.file"));
        }
        if (request.getTarget() == TARGET.EMAIL) {
            // Checked before the state turns RUNNING, so a request with an unconfigured mailer
            // leaves the state untouched.
            if (!emailService.isConfigured()) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.no.email"));
            }
        }
        // The check and the switch to RUNNING share one lock, so of two concurrent requests for a
        // tenant only one passes; the second sees RUNNING and is refused.
        synchronized (LOCK) {
            // do not allow if RUNNING state
            ExportState state = stateHolder.get();
            if (state == null) {
                // no previous state yet, the master tenant check still applies
                ExportState newState = new ExportState();
                ensureValidStateForCreate(newState);
                stateHolder.set(state = newState);
            } else {
                // there is a previous state already, check
                ensureValidStateForCreate(state);
            }
            // The old bundle reference is cleared because ensureValidStateForCreate has already
            // deleted that file.
            state.setState(STATE.RUNNING).setExportBundle(null).setFailureReason(null);
        }
        // Either way runCreateExportBundle records the outcome in the state. The queued task runs
        // as the system account and this method returns null. The direct call returns the file, or
        // null when the run failed.
        if (request.isAsync()) {
            // async call
            taskExecutorService.queue(Lang.get("services.maintenance.export.task.name"), BasicAccountInfo.createSystem(), factory -> runCreateExportBundle(request));
            return null;
        } else {
            // not an async call, return the result instead
            return runCreateExportBundle(request);
        }
    }

    public void deleteExportBundle() throws MaintenanceServiceException {
        synchronized (LOCK) {
            ExportState state = stateHolder.get();
            if (state == null || STATE.ABSENT.equals(state.getState())) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.no.export.exists"));
            }
            // Only finished runs can be deleted; a RUNNING export is refused so its file is not
            // removed while it is being written.
            if (!STATE.FAILED.equals(state.getState()) && !STATE.SUCCEEDED.equals(state.getState())) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.not.terminal", state.getState()));
            }
            File exportBundle = state.getExportBundle();
            // A FAILED run normally holds no file, since the bundle was cleared when it started,
            // so only the state is reset.
            if (exportBundle != null) {
                alerter.l7info("services.maintenance.export.delete.start", exportBundle.getAbsolutePath());
                try {
                    // If this throws, the reset below is skipped, so the state keeps its status
                    // and file reference and the delete can be retried.
                    Files.delete(exportBundle.toPath());
                } catch (Exception t) {
                    alerter.error(t);
                    throw new MaintenanceServiceException(Lang.get("services.maintenance.export.delete.error", Utils.getDescription(t)));
                }
            }
            state.setExportBundle(null).setFailureReason(null).setState(STATE.ABSENT);
        }
    }

    public File getExportBundle() throws MaintenanceServiceException {
        synchronized (LOCK) {
            ExportState state = stateHolder.get();
            if (state == null || STATE.ABSENT.equals(state.getState())) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.no.export.exists"));
            }
            // A running export has no finished file to hand out yet.
            if (STATE.RUNNING.equals(state.getState())) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.running"));
            }
            // A FAILED state reaches this point with no file and gets its own message.
            if (state.getExportBundle() == null) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.no.export.file.exists"));
            }
            return state.getExportBundle();
        }
    }

    public void updateEncryptedExportBundle(File encryptedExportBundleFile) {
        synchronized (LOCK) {
            ExportState state = stateHolder.get();
            // Expects a state to exist for the current tenant; with none, this line throws a
            // NullPointerException.
            state.setExportBundle(encryptedExportBundleFile);
        }
    }

    /*
     * INTERNAL
     */

    public File runExport(CreateExportBundleRequest request) {
        // A null id means the bundle stays unencrypted; otherwise the password is read from
        // credentialService.
        Long protectionPasswordId = request.getProtectionPasswordId();

        File exportBundleFile = null;
        File finalExportBundleFile = null;
        File encryptedFile = null;
        try {

            ProgressListener progressListener = getProgressListener();
            // If this throws, exportBundleFile stays null, so the handler below neither deletes
            // files nor touches the state.
            exportBundleFile = runExportSystemAndGetExportBundleFile(progressListener, request.isOnline());

            boolean encrypted = protectionPasswordId != null;
            if (encrypted) {
                // encrypting output file with AES
                encryptedFile = createOutputFile();
                Credential credential = credentialService.get(protectionPasswordId);
                // Returns the cipher together with the salt and IV it used, which a reader needs
                // to rebuild the same cipher.
                AesUtils.EncryptionParameters aesData = AesUtils.getCipherEncryptWithSalt(credential.getPassword());
                try (
                        FileOutputStream fileOutput = new FileOutputStream(encryptedFile);
                        CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutput, aesData.getCipher())) {
                    // File layout is salt bytes, then IV bytes, both written raw to fileOutput
                    // before any cipher output, then the ciphertext; a reader must split the
                    // header at the same lengths.
                    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(exportBundleFile))) {
                        // salt
                        fileOutput.write(aesData.getSalt());
                        // iv
                        fileOutput.write(aesData.getIv());

                        int nextByte;
                        // Copies one byte per call; the buffered input keeps reads cheap, and the
                        // cipher stream writes its final output only when the outer try closes it.
                        while ((nextByte = bis.read()) != -1) {
                            cipherOutputStream.write(nextByte);
                        }

                    }
                }
                // Swaps the state's bundle for the encrypted file. The plain file is deleted here
                // once encryption has fully succeeded, or below when it fails.
                updateEncryptedExportBundle(encryptedFile);
                finalExportBundleFile = encryptedFile;
                // deleteQuietly swallows errors, so a plain file that cannot be removed does not
                // fail an export that has otherwise succeeded.
                FileUtils.deleteQuietly(exportBundleFile);
            } else {
                // not a protected export
                finalExportBundleFile = exportBundleFile;
            }
        } catch (Exception ex) {
            alerter.error(ex);
            // A failed export has already marked its state FAILED and removed its file. A failed
            // encryption does the same with the plain and the partial encrypted file.
            if (exportBundleFile != null) {
                FileUtils.deleteQuietly(exportBundleFile);
                // deleteQuietly accepts null, which covers a failure that came before
                // encryptedFile was created.
                FileUtils.deleteQuietly(encryptedFile);
                synchronized (LOCK) {
                    // Also assumes a stored state; FAILED with no file makes getExportBundle
                    // report the failure rather than hand out a file that was just deleted.
                    stateHolder.get().setExportBundle(null).setFailureReason(Utils.getDescription(ex)).setState(STATE.FAILED);
                }
            }
            // Rethrown unchecked only after the state has been recorded.
            throw new RuntimeException(ex);
        }
        return finalExportBundleFile;
    }

    private BigInteger estimate() throws IOException {
        // getBeansOfType with false, false returns only singleton beans and does not force eager
        // initialisation; with no such beans the sum is zero.
        Map<String, ProductMigrationAware> migrationAwareBeans =
                applicationContext.getBeansOfType(ProductMigrationAware.class, false, false);

        // summing estimated sizes of ProductMigrationAware services
        BigInteger totalSize = BigInteger.valueOf(0);
        for (ProductMigrationAware bean : migrationAwareBeans.values()) {
            BigInteger estimated = bean.estimateSize();
            totalSize = totalSize.add(estimated);
            // Each module's estimate is logged before the total is known, so a failing module can
            // be spotted from the earlier lines.
            alerter.l7info("services.maintenance.export.module.estimated.size", bean.getModuleName(), estimated);
        }
        return totalSize;
    }

    /**
     * Catches every Exception and reports through the return value and the state: the file on
     * success, null on failure. On this path the state leaves RUNNING only in the finally block.
     */
    private File runCreateExportBundle(CreateExportBundleRequest request) {
        String failureReason = null;
        File exportBundleFile = null;
        try {
            // заготавливаем дата бандл для экспорта
            alerter.l7info("services.maintenance.export.start", MultitenancyInfoService.getTenantIdentifier());
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            // calculating expected size
            BigInteger totalSize = estimate();

            // проверка свободного места для экспорта, во избежание неполных/поврежденных файлов
            File tempFolder = storageFolderService.getTempFolder();
            // The product is truncated to long by the cast: an estimate of 1,000 bytes asks for
            // about 1,200 free bytes.
            long requiredSpace = (long) (FREE_SPACE_SAFE_RATIO * totalSize.longValue());
            // Checked before any module data is collected or tenant state changed, so a full disk
            // fails early, with the required byte count in the message.
            if (tempFolder.getFreeSpace() < requiredSpace) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.free.space", requiredSpace));
            }

            // вытаскиваем все сервисы, которые поддерживают экспорт
            Map<String, ProductMigrationAware> migrationAwareBeans =
                    applicationContext.getBeansOfType(ProductMigrationAware.class, false, false);

            // collecting data from ProductMigrationAware services
            Map<String, MigrationCallState> migrationState = new HashMap<>(5);
            // Collection finishes for every bean before the tenant is disabled and the file is
            // opened. Each state is keyed by the bean's simple class name, the same key exportTo
            // uses to hand it back.
            for (ProductMigrationAware bean : migrationAwareBeans.values()) {
                MigrationCallState state = bean.collectExportData();
                migrationState.put(bean.getClass().getSimpleName(), state);
            }

            // проставляем статус на мастер тенанте OFF
            if (!request.isOnline()) {
                // An offline export disables the tenant, with failOnError set and the EXPORT
                // reason, before anything is written.
                SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest().
                        setEnable(false).
                        setReason(MultitenancyConstants.STATE_CHANGE_REASON.EXPORT).
                        setFailOnError(true);
                multitenancyService.setEnabledState(setEnabledRequest);
            }

            // готовим файл куда пишем
            exportBundleFile = createExportBundleFile(tempFolder, request.getClientTimeOffsetToUtc());
            // пишемся
            exportTo(exportBundleFile, migrationAwareBeans, migrationState, request.isOnline(), request.getProgressListener());

            // отсылаем на email если надо
            if (request.getTarget() == TARGET.EMAIL) {
                // Mailed only after exportTo has closed the zip, so the attachment is the finished
                // file; a mail failure fails the whole run, and the finally block deletes the
                // file.
                sendToEmail(request.getToEmail(), exportBundleFile);
            }

            alerter.l7info("services.maintenance.export.done",
                    MultitenancyInfoService.getTenantIdentifier(),
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    RenderingUtils.prettyBytes(exportBundleFile.length()),
                    exportBundleFile.getAbsolutePath());
            alerter.eventInfo(EventConstants.SOURCE.MAINTENANCE, new BundleExportFinishedEvent());
            return exportBundleFile;
        } catch (Exception e) {
            alerter.error(e);
            failureReason = Utils.getDescription(e);
            return null;
        } finally {
            // set state to the user facing state

            boolean deleteExportBundle = false;
            // Runs after both success and failure; the file decision is made under LOCK, while the
            // deletion itself happens after the lock is released.
            synchronized (LOCK) {
                ExportState state = stateHolder.get();
                // With no state for the tenant there is nowhere to record the file, so it is
                // deleted.
                if (state == null) {
                    deleteExportBundle = true;
                } else if (failureReason != null) {
                    // The bundle field stays null from the reset made at start, so a FAILED state
                    // does not point at the file about to be deleted.
                    state.setFailureReason(failureReason).setState(STATE.FAILED);
                    deleteExportBundle = true;
                } else if (exportBundleFile == null) {
                    // should not happen
                    state.setFailureReason(Lang.get("services.maintenance.export.no.eb")).setState(STATE.FAILED);
                } else {
                    state.setExportBundle(exportBundleFile).setState(STATE.SUCCEEDED);
                }
            }
            // By now the state no longer points at the file; an IOException is only logged because
            // the outcome is already recorded.
            if (exportBundleFile != null && deleteExportBundle) {
                try {
                    Files.delete(exportBundleFile.toPath());
                } catch (IOException e) {
                    alerter.error(e);
                }
            }
        }
    }

    /**
     * The offset is in milliseconds: 10800000 gives a UTC+03:00 zone, so the name shows the
     * client's local time; with null the time from getCurrentDatetime is kept as is.
     */
    private File createExportBundleFile(File folder, @N Integer clientTimeOffsetToUtc) {
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        if (clientTimeOffsetToUtc != null) {
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(clientTimeOffsetToUtc);
            timestamp = timestamp.withZone(clientZone);
        }
        String fileName = Lang.get("services.maintenance.export.file.name",
                BrandingResolver.getApplicationCompany(),
                RenderingUtils.prettyDateEn(timestamp, LocaleUtils.getTimestampFormat10En()));
        String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");
        return new File(folder, fullFileName);
    }

    private void sendToEmail(String targetEmail, File exportBundleFile) throws EmailServiceException {

        String subject = Lang.get("services.maintenance.export.delivery.email.subject", BrandingResolver.getApplicationCompany());
        // Sends the bundle as the single attachment under its own file name, with no reply-to; an
        // EmailServiceException reaches the caller's catch.
        SendEmailRequest emailRequest = new SendEmailRequest().
                setTo(targetEmail).
                setReplyTo(null).
                setSubject(subject).
                setMessage(Lang.get("services.maintenance.export.delivery.email.text")).
                setAttachments(CollectionUtils.arl(new MessageAttachmentInfo(exportBundleFile, exportBundleFile.getName(), false)));

        emailService.sendEmail(emailRequest);
    }


    private void exportTo(File targetFile, Map<String, ProductMigrationAware> migrationAwareBeans, Map<String, MigrationCallState> migrationState, boolean online, ProgressListener progressListener) throws Exception {

        // CREATE with TRUNCATE_EXISTING overwrites a file that already has the same name instead
        // of appending to it; the zip stream closes before the channel.
        try (FileChannel fileChannel = FileChannel.open(targetFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);) {
            try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Channels.newOutputStream(fileChannel)))) {

                // adding metadata first
                addMetadataToBundle(zos);

                // Metadata is written before the master tenant is switched off, so a metadata
                // failure leaves the tenant state untouched.
                try {

                    // turning MT off
                    if (!online) {
                        // The finally below turns the master tenant back on even when a bean's
                        // export throws.
                        multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.EXPORT);
                    }

                    // exporting files
                    for (ProductMigrationAware bean : migrationAwareBeans.values()) {
                        // интеррупция
                        if ((progressListener != null) && progressListener.isStopped()) {
                            // Stopping skips the remaining beans but the zip is still finished, so
                            // the caller receives a bundle holding only the modules written so far
                            // rather than an error.
                            break;
                        }

                        // пишем в экспорт бандл
                        bean.exportTo(zos, migrationState.get(bean.getClass().getSimpleName()));
                    }

                    // Writes the zip's central directory while the master tenant is still switched
                    // off.
                    zos.finish();
                } finally {
                    // turning MT on back
                    if (!online) {
                        multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.EXPORT);
                    }
                }
            }
        }
    }

    private void addMetadataToBundle(ZipOutputStream zos) throws IOException, ExternalDatabaseServiceException {
        String deploymentUuid = configurationInfoService.getProductInstallationUuid();
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        String currentTenant = MultitenancyInfoService.getTenantIdentifier();

        List<String> tenantList;
        // Only a master tenant with multitenancy enabled lists every tenant, itself included; in
        // every other case the list holds just the current tenant.
        if (isMtEnabled) {
            if (isMasterTenant) {
                Map<String, TenantInfo> tenants = multitenancyInfoService.getTenantsWithMaster();
                tenantList = new ArrayList<>(tenants.keySet());
            } else {
                tenantList = CollectionUtils.arl(currentTenant);
            }
        } else {
            tenantList = CollectionUtils.arl(currentTenant);
        }

        // Database type and license data are read before any entry is opened, so a failure here
        // leaves nothing written to the zip.
        String databaseType = externalDatabaseService.getCurrentDatabaseSettings().getType().toString();
        // getting license info
        LicenseInfoResponse licenseInfo = licensingService.getLicenseInfo();

        // The random UUID identifies this bundle and is separate from the installation UUID stored
        // alongside it.
        ExportBundleMetadata metadata = new ExportBundleMetadata().setUuid(UUID.randomUUID().toString())
                .setFormatVersion(EXPORT_BUNDLE_FORMAT_VERSION)
                .setProductVersion(BrandingResolver.getApplicationProductVersion())
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setDeploymentUuid(deploymentUuid)
                .setMtEnabled(isMtEnabled)
                .setCurrentTenant(currentTenant)
                .setTenantsPresent(tenantList)
                .setMed(licenseInfo.getMaintenanceEndDate())
                .setLicenseUuid(licenseInfo.getSerial())
                .setDatabaseType(databaseType);

        // Fixed entry name, written first so it comes before every module entry.
        zos.putNextEntry(new ZipEntry("metadata.txt"));
        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        gson.toJson(metadata, ExportBundleMetadata.class, writer);
        // Pushes the JSON writer's buffered output into the entry before closeEntry ends it.
        writer.flush();
        zos.closeEntry();
    }

    // проверяем, можно ли начать новый экспорт при уже существующем статусе
    private void ensureValidStateForCreate(ExportState state) throws MaintenanceServiceException {
        // Called under LOCK from createExportBundle, so this check and the RUNNING switch there
        // cannot interleave with another request.
        if (STATE.RUNNING.equals(state.getState())) {
            // trying to create export for the second time
            throw new MaintenanceServiceException(Lang.get("services.maintenance.export.running"));
        }
        // check that it is master tenant here
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        // Applied to a fresh state too, so a rejected request from a non-master tenant never
        // leaves a stored state behind.
        if (!isMasterTenant) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.export.not.mt"));
        }

        // чистим, если остался старый экспорт бандл
        File exportBundle = state.getExportBundle();
        // If the old file cannot be deleted, the request is refused before the RUNNING switch, and
        // the state keeps its previous status and file.
        if (exportBundle != null) {
            alerter.l7info("services.maintenance.export.delete.start2", exportBundle.getAbsolutePath());
            try {
                Files.delete(exportBundle.toPath());
            } catch (Exception t) {
                alerter.error(t);
                throw new MaintenanceServiceException(Lang.get("services.maintenance.export.delete.previous.error", Utils.getDescription(t)));
            }
        }
    }

    // нужен для получении пути сохранения файла при экспорте с шифрованием
    @Override
    protected File createOutputFile() throws StorageFolderServiceException {
        // Uses the server's current time with prettyDate rather than the client offset used for
        // zip names, and an .encrypt suffix.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        String fileName = Lang.get("services.maintenance.export.file.name",
                BrandingResolver.getApplicationCompany(),
                RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat10En()));
        String fullFileName = RenderingUtils.renderFilename(fileName + ".encrypt", "-");
        // Placed in the storage folder named temp.
        return new File(storageFolderService.getFolder("temp"), fullFileName);
    }
}
