/*
 * Uploads a system export bundle to one backup repository while holding a processing lock on it,
 * then rediscovers that repository. Salt, IV and hash from the request go into the encryption info
 * and metadata sent with the upload. The first existing self-backup object, if any, is used as the
 * upload's backup object. Any failure raises an error alarm, marked transient when the request is
 * silent, and is rethrown as SelfBackupServiceException; the finally block always releases the
 * lock.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UploadSelfBackupRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.BackupSystemTargetRequest;
import com.company.product.services.selfbackup.core.event.EventError136;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.utils.Utils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupSystemToTargetOperation extends AbstractOperation {
    @Autowired
    private BackupService backupService;

    public void run(BackupSystemTargetRequest request) throws SelfBackupServiceException {
        LockContainer lock = null;
        BackupRepository br = null;
        try {
            br = request.getBackupRepository();
            // The self-backup object is looked up before locking; an empty list makes the upload
            // proceed with a null backup object.
            List<BackupObject> boList = backupService.getSelfBackupObject(br);

            lock = backupService.lockBackupRepositoryForProcessing(br,
                    toLockOwner(Lang.get("selfbackup.backup.repo.lock.backup.system")), /*queue = */false, /*interruptable = */true, LockingConstants.LOCK_REASON.BACKUP_SYSTEM);

            // The lock is checked before any upload work, and lock is still null in finally if an
            // earlier call threw.
            LockUtils.assertLocked(lock);
            BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo().setSalt(request.getSalt())
                    .setIv(request.getIv())
                    .setHash(request.getHash());


            // The metadata receives a new BackupEncryptionInfo built from the one above, not that
            // instance itself.
            SelfBackupMetadata metadata = new SelfBackupMetadata()
                    .setEncrypted(request.isEncrypted())
                    .setSalt(request.getSalt())
                    .setIv(request.getIv())
                    .setBackupEncryptionInfo(new BackupEncryptionInfo(backupEncryptionInfo));

            UploadSelfBackupRequest uploadRequest = new UploadSelfBackupRequest()
                    .setBackupRepository(br)
                    .setBackupObject(boList.isEmpty() ? null : boList.get(0))
                    .setProgressListener(request.getProgressListener())
                    .setFile(request.getExportBundleFile())
                    .setMetadata(metadata)
                    .setProtectionPasswordId(request.getProtectionPasswordId());
            backupService.uploadSelfBackup(uploadRequest);

            // After successful upload, perform full sync discovery of the backup repository
            try {
                backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncFull(br));
            } catch (Throwable t) {
                alerter.error(t);
            }
        } catch (Throwable t) {
            // br is still null here if getBackupRepository itself threw.
            AbstractEvent alarm = new EventError136(br, Utils.getDescription(t));
            alerter.alarmError(EventConstants.SOURCE.SELF_BACKUP, alarm.setTransient(request.isSilent()));
            throw new SelfBackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }
}
