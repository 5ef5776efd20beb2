/*
 * Imports an uploaded export bundle through a small state machine held in stateHolder.
 * attachToImport moves the upload into the temp folder and marks it PREPARED. startImport checks
 * the state, can decrypt the bundle with a stored credential, and marks it RUNNING. runImport
 * applies the bundle and ends in SUCCEEDED or FAILED, and dismissImport returns a prepared or
 * finished import to ABSENT. State changes happen under the shared LOCK and file work happens
 * outside it, so each later locked block re-checks the state before using it.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.migration.DatabaseMigrationService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.migration.UserdataMigrationService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.events.BundleImportFinishedEvent;
import com.company.product.services.util.maintenance.core.interfaces.ProductMigrationAware;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.zip.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Spring bean that runs the import; gson and EXPORT_BUNDLE_FORMAT_VERSION are inherited rather
 * than declared here.
 */
@Component
public class ImportOperation extends AbstractMigrationOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Runs in a fixed order in runImport and is then excluded from the generic loop of
     * migration-aware beans.
     */
    @Autowired
    private DatabaseMigrationService databaseMigrationService;

    @Autowired
    private UserdataMigrationService userdataMigrationService;

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private BrandingResolver brandingResolver;

    @Autowired
    private TransporterService transporterService;
    
    @Autowired
    private MspConnectionService mspConnectionService;

    /**
     * Supplies the password that decryptFile uses to rebuild the cipher for an encrypted bundle.
     */
    @Autowired
    private CredentialService credentialService;

    /**
     * Static, so every instance shares one monitor; it makes each check-then-update step on the
     * import state atomic.
     */
    private static final Object LOCK = new Object();

    /**
     * Holds the current ImportState; null means nothing was ever attached, which getImportState
     * reports as ABSENT.
     */
    private final TenantLocal<ImportState> stateHolder = new TenantLocal<>();

    public ImportState getImportState() {
        synchronized (LOCK) {

            ImportState existingState = stateHolder.get();

            // Callers get a fresh object, so changing it cannot alter the held state; only state,
            // failure reason and bundle are copied, not the reset-custom-state flag.
            return existingState == null
                    ? new ImportState().setState(ImportState.STATE.ABSENT)
                    
                    // defensive copy
                    : new ImportState()
                        .setState(existingState.getState())
                        .setFailureReason(existingState.getFailureReason())
                        .setExportBundle(existingState.getExportBundle());
        }
    }

    /**
     * Updates import state, moves the given file into the temp folder and binds it to import
     * state.
     * @note returned file is not deleted automatically, it must be handled by client
     * @param file - file to be moved
     * @param originalName - original file name
     * @return the target file (alert printed on failure)
     */
    public File attachToImport(File file, String originalName) {
        // Stays null if the failure comes before the path is built, and then null is returned;
        // after a failed move the returned path names a file that has already been deleted.
        File targetFile = null;
        try {

            synchronized (LOCK) {

                ImportState state = stateHolder.get();

                if (state != null) {

                    // A running import keeps its bundle; the exception goes to the catch below,
                    // which leaves a RUNNING state untouched and deletes the upload.
                    if (ImportState.STATE.RUNNING.equals(state.getState())) {
                        throw new MaintenanceServiceException(Lang.get("services.maintenance.import.running"));
                    }

                    // import either starts fresh (see else section) or dismisses existing import
                    this.deleteExportBundle(state.getExportBundle());

                } else {
                    stateHolder.set(state = new ImportState());
                }

                // ABSENT marks the slot as being filled during the slow move. The second locked
                // block promotes it only if it is still ABSENT, so if a concurrent attach finishes
                // first, this call's file is deleted.
                state       .setState(ImportState.STATE.ABSENT)
                            .setExportBundle(null)
                            .setFailureReason(null)
                ;
            }

            File tempFolder = storageFolderService.getTempFolder();

            // Example: "site.zip" becomes "site_<random UUID>.zip", so repeated uploads of one
            // name never collide; a name without an extension keeps a trailing dot.
            String targetFilename = FilenameUtils.getBaseName(originalName)
                    + "_"
                    + UUID.randomUUID()
                    + "."
                    + FilenameUtils.getExtension(originalName);

            targetFile = new File(tempFolder, targetFilename);

            // Commons IO moveFile falls back to copy-and-delete when a rename fails and throws if
            // the target exists or the move fails, which sends control to the catch.
            FileUtils.moveFile(file, targetFile);

            synchronized (LOCK) {

                ImportState state = stateHolder.get();

                // can be removed in the meantime - just ignore
                if (state != null && ImportState.STATE.ABSENT.equals(state.getState())) {
                    state   .setState(ImportState.STATE.PREPARED)
                            .setFailureReason(null)
                            .setExportBundle(targetFile)
                    ;
                    // delete targetFile if state was removed in the meantime
                } else {
                    FileUtils.deleteQuietly(targetFile);
                }
            }

        } catch (Exception e) {

            // Failures are logged and recorded rather than thrown, so callers must check the
            // returned file or ask getImportState.
            alerter.error(e);

            String failureReason = Utils.getDescription(e);

            synchronized (LOCK) {

                ImportState state = stateHolder.get();

                // can be removed in the meantime - just ignore
                if (state != null && ImportState.STATE.ABSENT.equals(state.getState())) {
                    // Only an ABSENT state, the one this call reset, becomes FAILED; a state
                    // another call has since changed is kept.
                    state.setFailureReason(failureReason)
                        .setState(ImportState.STATE.FAILED)
                        .setExportBundle(null);
                }
            }

            // delete original file and targetFile in case of failure
            FileUtils.deleteQuietly(file);
            // Both deletes accept null and missing files, whichever step failed.
            FileUtils.deleteQuietly(targetFile);
        }

        return targetFile;
    }

    /**
     *
     * @param isMigration if true the import will be scheduled
     * @throws MaintenanceServiceException
     */
    public void startImport(boolean isMigration, boolean resetCustomState, Long protectionPasswordId) throws MaintenanceServiceException {
        // Preconditions, all checked under the lock: a state exists, it is not RUNNING, a bundle
        // is bound, and the caller is in the master tenant context.
        synchronized (LOCK) {
            ImportState state = stateHolder.get();
            if (state == null) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.state"));
            }
            if (ImportState.STATE.RUNNING.equals(state.getState())) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.running"));
            }
            if (state.getExportBundle() == null) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.eb"));
            }

            if (!MultitenancyInfoService.isMasterTenant()) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.not.mt"));
            }

            // RUNNING makes attach, dismiss and a second start refuse until runImport records its
            // result, and this holds during the decryption below.
            state       .setState(ImportState.STATE.RUNNING)
                        .setFailureReason(null)
                        .setResetCustomState(resetCustomState)
            ;
        }

        // On successful decryption the encrypted file is deleted and the state points to the
        // decrypted copy. On failure the state becomes FAILED but still holds the encrypted bundle
        // for dismissImport to delete, and the exception reaches the caller.
        if (protectionPasswordId != null) {
            ImportState state = stateHolder.get();
            File exportBundle = state.getExportBundle();
            File decryptedFile;
            try {
                decryptedFile = decryptFile(exportBundle, protectionPasswordId);
            } catch (MaintenanceServiceException e) {
                synchronized (LOCK) {
                    state   .setState(ImportState.STATE.FAILED)
                            .setFailureReason(Utils.getDescription(e))
                    ;
                }
                throw e;
            }
            FileUtils.deleteQuietly(exportBundle);
            updateEncryptedExportBundle(decryptedFile);
        }

        // With isMigration the import is queued as a system task and this method returns at once;
        // otherwise it runs on the caller's thread. runImport catches its exceptions, so the
        // result is seen through getImportState.
        if (isMigration) {
            taskExecutorService.queue(
                    Lang.get("services.maintenance.import.task.name"),
                    BasicAccountInfo.createSystem(),
                    factory -> {
                        runImport();
                    }
            );
        } else {
            runImport();
        }
    }

    public void dismissImport() throws MaintenanceServiceException {
        synchronized (LOCK) {
            ImportState state = stateHolder.get();

            // ABSENT and missing states are reported as nothing to dismiss; RUNNING is refused
            // below with the current state in the message.
            if (state == null || ImportState.STATE.ABSENT.equals(state.getState())) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.not.exist"));
            }

            if (  !ImportState.STATE.FAILED.equals(state.getState())
               && !ImportState.STATE.SUCCEEDED.equals(state.getState())
               && !ImportState.STATE.PREPARED.equals(state.getState())
                    ) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.invalid.state", state.getState()));
            }

            File exportBundle = state.getExportBundle();

            // If deletion throws, the state is left as it was, so the bundle stays bound and the
            // dismissal can be retried.
            deleteExportBundle(exportBundle);

            state       .setExportBundle(null)
                        .setFailureReason(null)
                        .setState(ImportState.STATE.ABSENT)
            ;
        }
    }

    /**
     * A null or already missing file does nothing. Unlike deleteQuietly, FileUtils.delete throws
     * when the file cannot be removed, and this turns that into a localized
     * MaintenanceServiceException.
     */
    private void deleteExportBundle(File exportBundle) throws MaintenanceServiceException {
        if (exportBundle != null && exportBundle.exists()) {
            // if file cannot be deleted, client must be alerted
            try {
                FileUtils.delete(exportBundle);
            } catch (Exception t) {
                alerter.error(t);
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.delete.error", Utils.getDescription(t)));
            }
        }
    }

    /**
     * Runs the import of the prepared export bundle and records the result in the import state.
     * 
     * @implSpec operation must be prepared
     */
    private void runImport() {
        // Null means success; only the outer catch sets it, and finally turns it into SUCCEEDED or
        // FAILED.
        String failureReason = null;
        ZipFile zipFile = null;
        try {

            // Read without the lock; the RUNNING state set by startImport keeps attach and dismiss
            // from changing it.
            ImportState state = stateHolder.get();

            DateTime            startTime  = DatetimeUtils.getCurrentDatetime();

            alerter.l7info("services.maintenance.import.start",
                            MultitenancyInfoService.getTenantIdentifier(),
                            state.getExportBundle().getAbsolutePath(),
                            RenderingUtils.prettyBytes(state.getExportBundle().length()));

            // Backup the data from a userdata folder
            backupUserdata();

            zipFile = new ZipFile(state.getExportBundle());

            ExportBundleMetadata metadata = readMetadata(zipFile);
            alerter.l7info("services.maintenance.import.metadata", String.valueOf(metadata));

            // Metadata is checked before any tenant is disabled, so an unsuitable bundle fails
            // without putting the system into maintenance.
            assertValidMetadata(metadata);

            {
                // activate local maintenance
                SetEnabledStateRequest setEnabledRequest
                        = new SetEnabledStateRequest()
                        .setEnable(false)
                        .setFailOnError(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT);
                // failOnError true: if tenants cannot be disabled, the outer catch records FAILED
                // before any data or master tenant state has changed.
                multitenancyService.setEnabledState(setEnabledRequest);

                try {

                    // The master tenant is off while migrating; the inner catch turns it back on
                    // with reason MANUAL if any step fails.
                    multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.IMPORT);

                    // prepare product migration aware beans
                    Map<String, ProductMigrationAware> migrationAwareBeans = applicationContext.getBeansOfType(ProductMigrationAware.class, false, false);

                    // notify product migration aware beans
                    for (ProductMigrationAware bean : migrationAwareBeans.values()) {
                        // Every bean validates before anything is imported, so a single rejection
                        // aborts before userdata or the database change. The lookup passes false,
                        // false, which leaves out non-singleton beans and avoids eagerly
                        // initialising beans only to find them.
                        bean.validate(zipFile, metadata);
                    }

                    // migrate userdata
                    userdataMigrationService.importFrom(zipFile, metadata);

                    // migrate database
                    databaseMigrationService.importFrom(zipFile, metadata);

                    // migrate other product aware beans
                    for (ProductMigrationAware bean : migrationAwareBeans.values()) {
                        // Userdata and database already ran above in fixed order, so they are
                        // skipped here to avoid a second import if they are among the beans found.
                        if (!bean.equals(databaseMigrationService) && !bean.equals(userdataMigrationService)) {
                            bean.importFrom(zipFile, metadata);
                        }
                    }

                    // restart the local transporter
                    transporterService.restartLocalTransporter();

                    multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.IMPORT);

                    // deactivate local maintenance with option not to fail in case of error
                    setEnabledRequest
                            = new SetEnabledStateRequest()
                            .setEnable(true)
                            .setOldReason(MultitenancyConstants.STATE_CHANGE_REASON.EXPORT)
                            .setReason(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT)
                            .setFailOnError(false);
                    // failOnError false: once data is written, a tenant that cannot be re-enabled
                    // does not turn the import into a failure.
                    multitenancyService.setEnabledState(setEnabledRequest);

                    // prestart tenants (only enabled) that are currently not running
                    multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT);

                } catch (Exception e) {
                    // Restores the master tenant before rethrowing; the outer catch then records
                    // FAILED.
                    multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.MANUAL);
                    throw e;
                }
            }

            // mark product as updated
            VersionService.setProductUpdated(VersionService.isProductUpdated(), metadata.getProductVersion().getShortVersion());
            
            // restart the MSP connection, flagging the certificate as changed
            mspConnectionService.restart(new MSPConnectionRequest().setCertificateChanged(true));

            // Duration is in whole seconds, e.g. 90.4 s logs as 90. The bundle still exists here
            // because it is deleted only in finally.
            alerter.l7info("services.maintenance.import.done",
                        MultitenancyInfoService.getTenantIdentifier(),

                        Seconds.secondsBetween( startTime, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                        RenderingUtils.prettyBytes(state.getExportBundle().length()),
                        state.getExportBundle().getAbsolutePath());

            // The event carries the bundle's creation date and the reset flag passed to
            // startImport.
            alerter.eventInfo(EventConstants.SOURCE.MAINTENANCE, new BundleImportFinishedEvent(metadata.getCreated(), state.isResetCustomState()));

        } catch (Exception e) {
            alerter.error(e);
            failureReason = Utils.getDescription(e);
        } finally {

            // Closed first so the deletion below does not act on a file still held open; a close
            // error is ignored.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignore) {}
            }

            synchronized (LOCK) {

                ImportState state = stateHolder.get();

                // The bundle is removed whatever the outcome, so a failed import needs the file
                // attached again before another start.
                FileUtils.deleteQuietly(state.getExportBundle());

                state       .setState(failureReason == null ? ImportState.STATE.SUCCEEDED : ImportState.STATE.FAILED)
                            .setFailureReason(failureReason)
                            .setExportBundle(null)
                ;
            }
        }
    }

    /**
     * Any file that cannot be opened as a zip counts as encrypted, so a missing, unreadable or
     * corrupt file also returns true, with the error logged.
     */
    public boolean isExportBundleEncrypted(File targetFile) {
        try {
            ZipFile zipFile = new ZipFile(targetFile);
            zipFile.close();
            return false;
        } catch (Exception e) {
            alerter.error(e);
            return true;
        }
    }

    /**
     * Rebinds the held state to the decrypted file without the lock; it expects a state to exist,
     * which startImport has checked before calling it.
     */
    public void updateEncryptedExportBundle(File decryptedImportBundleFile) {
        ImportState state = stateHolder.get();
        state.setExportBundle(decryptedImportBundleFile);
    }
    
    /**
     * Tests the password by running a full decryption; any failure, including a missing state or
     * credential, is logged and reported as false instead of thrown.
     */
    public boolean isMatchedPassword(Long protectionPasswordId) throws MaintenanceServiceException {
        try {
            ImportState state = stateHolder.get();
            File exportBundle = state.getExportBundle();
            decryptFile(exportBundle, protectionPasswordId);
            return true;
        } catch (Exception e) {
            alerter.error(e);
            return false;
        }
    }
    
    private File decryptFile(File exportBundle, Long protectionPasswordId) throws MaintenanceServiceException {
        // Example output name: a bundle "site_<uuid>.zip" is decrypted into the temp folder under
        // the rendered form of "site_<uuid>.zip.zip".
        File decryptedFile = null;
        try (FileInputStream fileIn = new FileInputStream(exportBundle)) {
            // Create output file
            decryptedFile = createOutputFile(exportBundle.getName());

            Credential credential = credentialService.get(protectionPasswordId);

            // Expected layout: 16 bytes of salt, 16 bytes of IV, then the ciphertext, which
            // AesUtils decrypts with the credential's password and these two values.
            byte[] fileSalt = new byte[16];
            byte[] fileIv = new byte[16];
            fileIn.read(fileSalt);
            fileIn.read(fileIv);

            // Initialize cipher with password, salt and IV from file
            Cipher cipher = AesUtils.getCipherDecryptWithSalt(credential.getPassword(), fileSalt, fileIv);

            // Read, decrypt and write file byte by byte
            try (CipherInputStream cipherInputStream = new CipherInputStream(fileIn, cipher);
                    BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(decryptedFile.toPath()));) {
                // Reads a single byte per call; the BufferedOutputStream gathers the writes before
                // they reach the file.
                int value;
                while ((value = cipherInputStream.read()) != -1) {
                    bos.write(value);
                }
            } catch (Exception causeE) {
                // Any error raised while streaming through the cipher is reported as an incorrect
                // password.
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.incorrect.password"), causeE);
            }
        } catch (Exception e) {
            // This also wraps the incorrect-password exception above, so callers get it as the
            // cause; a missing credential or unreadable file ends here too.
            throw new MaintenanceServiceException(e);
        }
        return decryptedFile;
    }

    /**
     * Zips the userdata folder, resolved against the working directory, into backup-data. Any
     * Throwable is logged and swallowed, so the import goes on without a backup.
     */
    private void backupUserdata() {
        File backupFile = null;
        File targetFile = null;
        try {
            alerter.l7info("services.maintenance.import.backup");

            File backupDir = storageFolderService.getFolder("backup-data");
            // Cleaning first leaves only the newest backup in the folder.
            FileUtils.cleanDirectory(backupDir);

            // Built in the system temp directory and moved only once complete, so backup-data
            // never holds a partly written zip.
            backupFile = File.createTempFile("TMP_", ".tmp");

            File userdataDir = new File("userdata");

            try (ZipOutputStream zos = ZipUtils.create(backupFile)) {

                ZipUtils.addFileToZip(zos, userdataDir, null, false);

                zos.finish();
            }

            // The name is the current timestamp in the getTimestampFormat10 format followed by
            // ".userdata.backup.zip", passed through renderFilename with "-".
            String fullFileName = RenderingUtils.renderFilename(
                 RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat10())
                + ".userdata"
                + ".backup"
                + "."
                + "zip",
                    "-"
            );
            targetFile = new File(backupDir, fullFileName);
            FileUtils.moveFile(backupFile, targetFile);

        } catch (Throwable t) {
            alerter.error(t);
            FileUtils.deleteQuietly(backupFile);
            FileUtils.deleteQuietly(targetFile);
        }
    }

    private ExportBundleMetadata readMetadata(ZipFile zipFile) throws IOException, MaintenanceServiceException {
        // The bundle must contain a metadata.txt entry holding JSON; Gson returns null for an
        // empty entry, which assertValidMetadata reports as missing metadata.
        ZipEntry metadataFile = zipFile.getEntry("metadata.txt");
        if (metadataFile == null) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.invalid.metadata"));
        }
        // No charset is given, so the entry is decoded with the platform default.
        try (Reader metadataReader = new InputStreamReader(zipFile.getInputStream(metadataFile));) {
            return gson.fromJson(metadataReader, ExportBundleMetadata.class);
        }
    }

    /**
     * Checks run in order and the first failure throws; all run before tenants are disabled.
     */
    private void assertValidMetadata(@N ExportBundleMetadata metadata) throws MaintenanceServiceException {
        if (metadata == null) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.metadata"));
        }

        // The format version must match exactly; older and newer formats are both rejected.
        if (metadata.getFormatVersion() != EXPORT_BUNDLE_FORMAT_VERSION) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.unsupported", metadata.getFormatVersion()));
        }

        if (metadata.getCreated() == null) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.date"));
        }

        if (  metadata.getTenantsPresent() == null
              || metadata.getTenantsPresent().isEmpty()) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.tenants"));
        }

        // MED is checked only when licensing requires it for the bundle's license UUID, and is
        // judged against this product's release date.
        if (  LicensingUtils.shouldEnforceMed(metadata.getLicenseUuid())
                && LicensingUtils.isInvalidMed(metadata.getMed(), VersionService.getProductVersion().getReleaseDate()) ) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.invalid.med", brandingResolver.getProductSalesEmail()));
        }

        Integer currentBuildNumber = VersionService.getProductVersion().getBuildNumber();
        // Example with current build 120: bundle 121 is refused as a future version, bundle 120
        // passes, and bundle 118 passes only if canImportConfigurationFromVersion allows it.
        Integer bundleBuildNumber = metadata.getProductVersion() == null ? null : metadata.getProductVersion().getBuildNumber();

        if (  metadata.getProductVersion() == null
           || bundleBuildNumber == null) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.version"));
        }

        // build number comparison
        if (bundleBuildNumber > currentBuildNumber) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.future.version"));
        }

        if(  !bundleBuildNumber.equals(currentBuildNumber)) {
            // a different build can only be imported if its version allows it
            if (!VersionService.canImportConfigurationFromVersion(bundleBuildNumber)) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.import.beta.version"));
            }
        }

        // The bundle's multitenancy flag must match this installation's mode; this and the next
        // check reject a mismatch in either direction.
        if (  metadata.getMtEnabled()
           && !MultitenancyInfoService.isMultitenancyModeEnabled()) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.mt1"));
        }

        if (  !metadata.getMtEnabled()
           && MultitenancyInfoService.isMultitenancyModeEnabled()) {
            throw new MaintenanceServiceException(Lang.get("services.maintenance.import.no.mt2"));
        }
    }

    /**
     * Adds a ".zip" suffix, renders the name with "-" and places it in the storage temp folder.
     * decryptFile opens it with Files.newOutputStream defaults, which create or truncate, so an
     * existing file of that name is overwritten.
     */
    private File createOutputFile(String originalName) throws StorageFolderServiceException {
        String fullOriginalName = originalName + "." + "zip";
        String fullFileName = RenderingUtils.renderFilename(
                fullOriginalName,
                "-"
        );
        return new File(storageFolderService.getFolder("temp"), fullFileName);
    }

}
