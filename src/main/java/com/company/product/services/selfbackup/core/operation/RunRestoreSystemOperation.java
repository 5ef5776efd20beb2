/*
 * Restores the whole system from a self-backup savepoint and checks a protection password against
 * such a savepoint. run takes the self-backup lock and marks a restore as running, then checks the
 * licence restore limit and exports the current system as a rollback bundle. It then downloads the
 * savepoint bundle, decrypts it if needed and imports it through the maintenance service. It rolls
 * back to the exported bundle if the import throws or reports a failure, then adjusts the licence
 * restore counter and records the final state. isMatchedPassword uses the same download and
 * decrypt steps, without importing, to test the password.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DownloadSelfBackupRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.StartRestoreSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.event.RestoreSystemFinishedEvent;
import com.company.product.services.selfbackup.core.operations.SelfBackupOperation;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunRestoreSystemOperation extends AbstractOperation {

    @Autowired
    private LicensingService licensingService;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private ConfigurationInfoService configurationInfoService;
    @Autowired
    private BackupService backupService;

    /**
     * Operation id passed to registerUnique, so the running restore is registered under this one
     * fixed id.
     */
    private static final String RESTORE_SYSTEM_VID = "self_backup_restore_system-1";

    /**
     * On success the state becomes SUCCEEDED and a RestoreSystemFinishedEvent is sent. Any
     * failure, including a reached restore limit, is wrapped in a SelfBackupServiceException and
     * records FAILED with a reason. The finally block unregisters the operation, dismisses the
     * export and writes the final state on every exit.
     */
    public void run(final StartRestoreSystemRequest request) throws SelfBackupServiceException {
        String failureReason = null;
        Operation operation = null;
        ImportState importState = null;
        try {
            final ProgressListener progressListener = getProgressListener();
            final boolean silent = request.isSilent();
            // Created before the lock is taken, so operation is non-null in the finally block
            // unless getProgressListener or the constructor itself throws.
            operation = new SelfBackupOperation(Lang.get("selfbackup.operation.restore.name"), progressListener);

            // Update the self-backup state.
            synchronized (LOCK) {
                // The check and the RUNNING update happen under one lock, so two restores cannot
                // both pass the check before either marks itself running.
                ensureValidStateForCreate();
                selfBackupService.updateState(SelfBackupState.STATE.RUNNING, SelfBackupState.MODE.RESTORE, null, progressListener);
            }
            // Register the operation.
            operationService.registerUnique(RESTORE_SYSTEM_VID, operation);

            // Get the current license for later comparison, so we can send the event.
            ProductLicense sourceLicense = licenseService.getActiveProductLicense();

            // Check if the restore counter was reached.
            if (licensingService.isRestoreLimitReached()) {
                // Thrown before any rollback export is made, so a refused restore changes nothing;
                // the outer catch records it as FAILED with this message.
                throw new SelfBackupServiceException(
                        Lang.get("selfbackup.restore.system.maximum.reached", String.valueOf(licensingService.getRestoreLimit())));
            }

            // Export the system and get the resulted bundle file, which is used if the import fails, to
            // rollback.
            File exportRollbackFile = runExportSystemAndGetExportBundleFile(null, true);

            // The savepoint metadata is JSON that carries the encryption flag, salt and IV;
            // without metadata the bundle is treated as unencrypted.
            final Savepoint savepoint = request.getSavepoint();
            final String metadataString = savepoint.getMetadata();
            boolean encrypted = false;
            String salt = null;
            String iv = null;
            if (metadataString != null) {
                final SelfBackupMetadata restoreSystemMetadata =
                        SerializationUtils.getSharedGsonInstance().fromJson(metadataString, SelfBackupMetadata.class);
                encrypted = restoreSystemMetadata.isEncrypted();
                salt = restoreSystemMetadata.getSalt();
                iv = restoreSystemMetadata.getIv();
            }

            // Create a temporary file and download into it SelfBackup export bundle
            File exportBundleFile = new File("userdata/temp/" + UUID.randomUUID().toString() + "."
                    + "zip");
            // The bundle is downloaded to a random file name under userdata/temp, so separate runs
            // do not overwrite each other's downloads.
            final DownloadSelfBackupRequest downloadRestoreRequest =
                    new DownloadSelfBackupRequest().setSavepoint(savepoint).setTargetFile(exportBundleFile);
            backupService.downloadSelfBackup(downloadRestoreRequest);
            // Decrypts only when the flag, salt and IV are all present; otherwise the downloaded
            // file is imported as is. The encrypted download is deleted in the finally block
            // whether decryption succeeds or throws.
            if (encrypted && salt != null && iv != null) {
                File encryptedExportBundleFile = exportBundleFile;
                try {
                    exportBundleFile = decryptFile(request.getProtectionPassword(), encryptedExportBundleFile, salt, iv);
                } finally {
                    FileUtils.deleteQuietly(encryptedExportBundleFile);
                }
            }

            // The import is attached, then started with the request's reset-custom-state flag, and
            // its state is read back. An import that reports a failure instead of throwing is
            // handled after the finally block.
            try {
                maintenanceService.attachToImport(exportBundleFile, exportBundleFile.getName());
                maintenanceService.startImport(false, request.isResetCustomState(), null);
                importState = maintenanceService.getImportState();
            } catch (Exception exception) {
                // Reads the import state before dismissing so the finally block below can still
                // see a failure reason. Errors here are only reported, so the rollback still runs.
                try {
                    importState = maintenanceService.getImportState();
                    maintenanceService.dismissImport();
                } catch (Throwable t) {
                    alerter.error(t);
                }
                // On failure -> rollback
                rollbackSystem(exportRollbackFile);
                // Rethrows the original import exception after the rollback, so the recorded
                // failure describes the import and not the rollback.
                throw exception;
            } finally {
                maintenanceService.dismissImport();
            }
            // An import that failed without throwing is rolled back like a thrown one, after the
            // finally above has dismissed it.
            if (importState != null && importState.getFailureReason() != null) {
                // The rollback happens before the throw; the throw makes the outer catch set
                // failureReason from this exception's description.
                rollbackSystem(exportRollbackFile);
                throw new SelfBackupServiceException(importState.getFailureReason());
            }

            // Get the product license on target machine, after the import happened for later comparison, so
            // we can send the event.
            ProductLicense targetLicense = licenseService.getActiveProductLicense();

            // Adjust the restore counter and reinstall the source license if needed.
            updateLicensingInfoForRestore(sourceLicense);

            // Trigger discovery of object backup repositories
            try {
                // A failure to find or rediscover the backup repository is only reported. The
                // restore still counts as succeeded and the finished event is still sent.
                final BackupObject backupObject = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
                backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncFull(backupObject.getRepository()));
            } catch (Throwable t) {
                alerter.error(t);
            }

            // Send the event that restore was finished.
            alerter.eventInfo(EventConstants.SOURCE.SELF_BACKUP,
                    new RestoreSystemFinishedEvent(sourceLicense, targetLicense, operation.getDurationSeconds()).setTransient(silent));
        } catch (Throwable t) {
            // Both the thrown exception and its root cause are checked, so a wrong password is
            // recognised whether or not it has been wrapped on the way up.
            Throwable rootCause = Utils.getRootCause(t);
            if (rootCause instanceof IncorrectEncryptionPasswordSuppliedException || t instanceof IncorrectEncryptionPasswordSuppliedException) {
                failureReason = Lang.get("selfbackup.restore.system.incorrect.protection.password");
            } else {
                failureReason = Utils.getDescription(t);
            }
            // The original throwable is wrapped so its stack reaches the caller, while
            // failureReason holds the user-facing text saved by the finally block.
            throw new SelfBackupServiceException(t);
        } finally {
            // Unregister the operation.
            operationService.unregister(operation);
            // We must dismiss the export
            try {
                // Dismissing the export runs on every exit, even when the restore stopped before
                // exporting. A failure here is only reported so that the state update below still
                // runs.
                maintenanceService.dismissExport();
            } catch (Throwable t) {
                alerter.error(t);
            }
            // Chooses the final state. failureReason is set by the catch block, and an import
            // failure reason is used only when nothing else set a reason. With no reason from
            // either, the state is SUCCEEDED.
            final SelfBackupState.STATE state;
            if (failureReason != null) {
                // Then the operation has failed
                state = SelfBackupState.STATE.FAILED;
            } else if (importState != null && importState.getFailureReason() != null) {
                // Then the operation has failed
                state = SelfBackupState.STATE.FAILED;
                failureReason = importState.getFailureReason();
            } else {
                state = SelfBackupState.STATE.SUCCEEDED;
            }
            // The progress listener is passed as null here, unlike the RUNNING update, because the
            // operation is finished.
            selfBackupService.updateState(state, SelfBackupState.MODE.RESTORE, failureReason, null);
        }

    }

    /**
     * Downloads and, if encrypted, decrypts the savepoint bundle only to test the password, then
     * deletes every file it made. It returns true when decryption succeeds or the bundle is not
     * encrypted, and false when the password is empty or wrong. Any other error is thrown as a
     * SelfBackupServiceException.
     */
    public boolean isMatchedPassword(final StartRestoreSystemRequest request) throws SelfBackupServiceException {
        File exportBundleFile = null;
        try {
            final Savepoint savepoint = request.getSavepoint();
            final String metadataString = savepoint.getMetadata();
            boolean encrypted = false;
            String salt = null;
            String iv = null;
            if (metadataString != null) {
                final SelfBackupMetadata restoreSystemMetadata =
                        SerializationUtils.getSharedGsonInstance().fromJson(metadataString, SelfBackupMetadata.class);
                encrypted = restoreSystemMetadata.isEncrypted();
                salt = restoreSystemMetadata.getSalt();
                iv = restoreSystemMetadata.getIv();
            }

            // Create a temporary file and download into it SelfBackup export bundle
            exportBundleFile = new File("userdata/temp/" + UUID.randomUUID() + "." + "zip");
            final DownloadSelfBackupRequest downloadRestoreRequest =
                    new DownloadSelfBackupRequest().setSavepoint(savepoint).setTargetFile(exportBundleFile);
            backupService.downloadSelfBackup(downloadRestoreRequest);
            if (encrypted && salt != null && iv != null) {
                File encryptedExportBundleFile = exportBundleFile;
                try {
                    // If decryption throws, exportBundleFile still names the encrypted download.
                    // Both deletes then target that same file, and deleteQuietly ignores the
                    // second one.
                    exportBundleFile = decryptFile(request.getProtectionPassword(), encryptedExportBundleFile, salt, iv);
                } finally {
                    FileUtils.deleteQuietly(encryptedExportBundleFile);
                }
            }
            return true;
        } catch (Throwable t) {
            Throwable rootCause = Utils.getRootCause(t);
            if (rootCause instanceof IncorrectEncryptionPasswordSuppliedException || t instanceof IncorrectEncryptionPasswordSuppliedException) {
                alerter.error(Lang.get("selfbackup.restore.system.incorrect.protection.password"));
                return false;
            } else {
                throw new SelfBackupServiceException(Utils.getDescription(t));
            }
        } finally {
            // On success this removes the decrypted file, or the plain download when no decryption
            // ran.
            FileUtils.deleteQuietly(exportBundleFile);
        }
    }

    /**
     * Decrypts decryptingFile into a new file from createOutputFile and returns that file, leaving
     * the input in place for the caller to delete. The salt and IV arrive as Base64 strings from
     * the savepoint metadata. A wrong password is reported as
     * IncorrectEncryptionPasswordSuppliedException, so callers can tell it apart from I/O or setup
     * errors.
     */
    private File decryptFile(final String password, final File decryptingFile, final String salt, final String iv)
            throws IncorrectEncryptionPasswordSuppliedException, SelfBackupServiceException {
        File decryptedFile = null;
        try {
            // Null and empty passwords are both rejected here, before an output file is created.
            if (!StringUtils.isNotEmpty(password)) {
                throw new IncorrectEncryptionPasswordSuppliedException(Lang.get("selfbackup.restore.system.empty.protection.password"));
            }
            // Create target file
            decryptedFile = createOutputFile();
            // Create cipher,
            final Cipher c = AesUtils.getCipherDecryptWithSalt(password, Base64.decodeBase64(salt), Base64.decodeBase64(iv));
            // Create streams
            int value;
            try (final CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(decryptingFile), c)) {
                try (final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(decryptedFile))) {
                    // Copies one byte at a time through the cipher stream until read returns -1.
                    // Closing the streams finishes decryption, so a padding error can still
                    // surface at close.
                    while ((value = cipherInputStream.read()) != -1) {
                        bos.write(value);
                    }
                }
            }
        } catch (StorageFolderServiceException | FileNotFoundException | InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            // Any partial output file is deleted before rethrowing, so a failed decryption leaves
            // no plaintext file behind.
            FileUtils.deleteQuietly(decryptedFile);
            throw new SelfBackupServiceException(e);
        } catch (IOException e) {
            FileUtils.deleteQuietly(decryptedFile);
            Throwable rootCause = Utils.getRootCause(e);
            // An IOException whose root cause is BadPaddingException is treated as a wrong
            // password. For example, a wrong key usually yields bad padding on the last block, and
            // that is reported as an incorrect password instead of a storage error.
            if (rootCause instanceof BadPaddingException) {
                throw new IncorrectEncryptionPasswordSuppliedException(e);
            } else {
                throw new SelfBackupServiceException(e);
            }
        }
        return decryptedFile;
    }

    /**
     * Re-imports the bundle exported before the restore, without resetting custom state. Errors
     * are reported rather than thrown, so the caller's own exception is what propagates. The
     * import is dismissed whether or not the rollback succeeded.
     */
    private void rollbackSystem(File importedRollbackFile) {
        try {
            maintenanceService.attachToImport(importedRollbackFile, importedRollbackFile.getName());
            maintenanceService.startImport(false, false, null);
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            try {
                maintenanceService.dismissImport();
            } catch (MaintenanceServiceException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Runs after a successful import, comparing the licence captured before the import with the
     * one now reported. It returns at once on an EC2 instance, detected by a non-null local
     * instance id. Otherwise, both non-trial sets the restore counter to -1. Both trial raises a
     * negative counter to 0 and leaves other values alone. A mix sets -1, and when the target is
     * the trial it reinstalls the source licence. For example, source non-trial and target trial
     * gives -1 and reinstalls the source licence.
     */
    private void updateLicensingInfoForRestore(final ProductLicense sourceLicense) throws LicensingServiceException {
        boolean isAwsEc2Flag = configurationInfoService.getLocalEc2InstanceId() != null;
        // 0. If EC2 => don't do anything
        if (isAwsEc2Flag) {
            return;
        }
        // 1. If neither source, nor target are trial, then set the restore counter to -1
        LicensingConstants.TYPE sourceType = LicensingUtils.resolveType(sourceLicense);
        LicenseInfoResponse currentLicenseInfo = licensingService.getLicenseInfo();
        LicensingConstants.TYPE targetType = currentLicenseInfo.getType();
        if (sourceType != LicensingConstants.TYPE.TRIAL && targetType != LicensingConstants.TYPE.TRIAL) {
            licensingService.setRestoreCounter(-1);
        } else if (sourceType == LicensingConstants.TYPE.TRIAL && targetType == LicensingConstants.TYPE.TRIAL) {
            int existingRestoreCounter = licensingService.getRestoreCounter();
            if (existingRestoreCounter < 0) {
                licensingService.setRestoreCounter(0);
            }
        } else {
            licensingService.setRestoreCounter(-1);
            // Reinstall the source license when it was not a trial
            if (LicensingConstants.TYPE.TRIAL != sourceType) {
                licensingService.installProductLicense(sourceLicense);
            }
        }
    }

}
