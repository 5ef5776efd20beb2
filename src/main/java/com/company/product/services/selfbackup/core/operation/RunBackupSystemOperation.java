/*
 * Runs one full system self-backup: it exports the system into a bundle file, optionally encrypts
 * it with a stored password, then copies it to each selected backup repository in turn through
 * BackupSystemToTargetOperation. A SelfBackupOperation registered under a fixed id links run and
 * stop. run checks isStopped between targets, and stop looks the operation up and signals its
 * progress listener. The self-backup state is switched to RUNNING under LOCK at the start. It
 * always ends as SUCCEEDED, STOPPED or FAILED in the finally block, and isRunning reads that state
 * to tell when a stop has taken effect.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.BackupSystemTargetRequest;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.event.BackupSystemFailedAlarm;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStartedEvent;
import com.company.product.services.selfbackup.core.event.BackupSystemStoppedEvent;
import com.company.product.services.selfbackup.core.event.EventError137;
import com.company.product.services.selfbackup.core.operations.SelfBackupOperation;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.CipherOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunBackupSystemOperation extends AbstractOperation {

    @Autowired
    private BackupSystemToTargetOperation backupSystemToTargetOperation;
    @Autowired
    private CredentialService credentialService;

    /**
     * Unique registration key; registerUnique in run and getUnique in stop must use the same
     * value.
     */
    private static final String BACKUP_SYSTEM_VID = "self_backup_backup_system-1";

    public void run(StartBackupSystemRequest request) {
        String failureReason = null;
        Operation operation = null;
        String processUuid = UUID.randomUUID().toString();
        boolean silent = request.isSilent();

        Long protectionPasswordId = request.getPasswordId();
        File finalExportBundleFile = null;

        try {
            ProgressListener progressListener = getProgressListener();
            operation = new SelfBackupOperation(Lang.get("selfbackup.operation.backup.name"), progressListener);

            // The state check and the switch to RUNNING happen together under LOCK, so two
            // concurrent starts cannot both pass ensureValidStateForCreate.
            synchronized (LOCK) {
                ensureValidStateForCreate();
                selfBackupService.updateState(SelfBackupState.STATE.RUNNING, SelfBackupState.MODE.BACKUP, null, progressListener);
            }
            operationService.registerUnique(BACKUP_SYSTEM_VID, operation);

            List<BackupRepository> brList = gr.reattach(request.getTargets());
            alerter.eventInfo(EventConstants.SOURCE.SELF_BACKUP, new BackupSystemStartedEvent(brList, processUuid, request.getInitiator(), request.getInitiatorUser()).setTransient(silent));

            File exportBundleFile = runExportSystemAndGetExportBundleFile(progressListener, true);

            // A null password id means the bundle is sent as it is, and salt, iv and hash stay
            // null on every target request.
            boolean encrypted = protectionPasswordId != null;
            String salt = null, iv = null, hash = null;
            if (encrypted) {
                alerter.l7info("selfbackup.backup.system.encrypt.export.bundle", protectionPasswordId);

                File encryptedFile = createOutputFile();
                Credential credential = credentialService.get(protectionPasswordId);
                String password = credential.getPassword();
                AesUtils.EncryptionParameters aesData = AesUtils.getCipherEncryptWithSalt(password);
                salt = Base64.encodeBase64String(aesData.getSalt());
                iv = Base64.encodeBase64String(aesData.getIv());

                // Check value: the salt followed by the password encrypted with itself
                byte[] hashBytes = aesData.getCipher().doFinal(password.getBytes(StandardCharsets.UTF_8));
                // The layout is the salt bytes, then the cipher output. For example, a 16-byte
                // salt and 32 bytes of cipher text give a 48-byte buffer before Base64 encoding.
                byte[] cipherTextWithIvSalt = ByteBuffer.allocate(aesData.getSalt().length + hashBytes.length).put(aesData.getSalt()).put(hashBytes).array();
                hash = java.util.Base64.getEncoder().encodeToString(cipherTextWithIvSalt);

                // The cipher that produced the check value then encrypts the bundle. Closing the
                // CipherOutputStream writes the final padded block, so the file is complete only
                // after this try-with-resources exits.
                try (CipherOutputStream cipherOutputStream = new CipherOutputStream(Files.newOutputStream(encryptedFile.toPath()), aesData.getCipher())) {
                    try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(exportBundleFile.toPath()))) {
                        int value = 0;
                        while ((value = bis.read()) != -1) {
                            cipherOutputStream.write(value);
                        }
                    }
                }
                // Only the encrypted copy becomes finalExportBundleFile, and that is the file the
                // finally block deletes.
                finalExportBundleFile = encryptedFile;
            } else {
                finalExportBundleFile = exportBundleFile;
            }

            List<BackupRepository> successfulList = new ArrayList<>();
            List<String> errorList = new ArrayList<>();

            for (BackupRepository br : brList) {
                // Stop is checked only between targets, so a target copy already in progress runs
                // to its own end before the loop exits.
                if (operation.isStopped()) {
                    break;
                }

                // An offline repository is skipped with an alarm unless its transporter host was
                // powered off automatically; in that case the copy is still attempted.
                if (!br.isOnline() && !br.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
                    AbstractEvent alarm = new EventError137(br);
                    alerter.alarmError(EventConstants.SOURCE.SELF_BACKUP, alarm.setTransient(silent));
                    errorList.add(Lang.get("selfbackup.activity.br.detached.error", br.getName()));
                    continue;
                }

                // Each target runs synchronously, and its failure is caught here, so one bad
                // repository does not stop the rest; the error text is kept for the summary
                // message.
                try {
                    BackupSystemTargetRequest targetRequest = new BackupSystemTargetRequest(br, finalExportBundleFile, progressListener);
                    targetRequest.setAsync(false).setSilent(silent).setInitiator(request.getInitiator());
                    targetRequest.setEncrypted(encrypted).setSalt(salt).setIv(iv).setHash(hash).setProtectionPasswordId(protectionPasswordId);

                    backupSystemToTargetOperation.run(targetRequest);
                    successfulList.add(br);
                } catch (Throwable t) {
                    alerter.error(t);
                    errorList.add(Lang.get("selfbackup.activity.other.error", br.getName(), Utils.getDescription(t)));
                }
            }

            // A stop takes precedence over partial failure. A partial result still emits a
            // finished event for the successful targets, then throws, so the catch below also
            // raises a failure alarm. For example, with 3 targets and 2 successes there is a
            // finished event listing 2, then an exception, and the state ends FAILED.
            if (operation.isStopped()) {
                alerter.eventInfo(EventConstants.SOURCE.SELF_BACKUP, new BackupSystemStoppedEvent(processUuid, successfulList, operation.getDurationSeconds()).setTransient(silent));
            } else if (successfulList.size() < brList.size()) {
                alerter.eventInfo(EventConstants.SOURCE.SELF_BACKUP, new BackupSystemFinishedEvent(processUuid, successfulList, operation.getDurationSeconds()).setTransient(silent));
                throw new SelfBackupServiceException(Lang.get("selfbackup.cannot.backup.system.to.all.selected.repositories", String.join(" ", errorList)));
            } else {
                alerter.eventInfo(EventConstants.SOURCE.SELF_BACKUP, new BackupSystemFinishedEvent(processUuid, successfulList, operation.getDurationSeconds()).setTransient(silent));
            }
        } catch (Exception ex) {
            alerter.error(ex);
            failureReason = Utils.getDescription(ex);

            // operation is null only if getProgressListener or the SelfBackupOperation constructor
            // threw, and then the alarm reports zero seconds.
            int secondsSpent = operation == null ? 0 : operation.getDurationSeconds();
            alerter.alarmError(EventConstants.SOURCE.SELF_BACKUP, new BackupSystemFailedAlarm(processUuid, failureReason, secondsSpent).setTransient(silent));
        } finally {
            operationService.unregister(operation);

            // Export cleanup is caught on its own, so its failure cannot skip deleting the bundle
            // or the final state update.
            try {
                maintenanceService.dismissExport();
            } catch (Throwable t) {
                alerter.error(t);
            }

            if (finalExportBundleFile != null && finalExportBundleFile.exists()) {
                FileUtils.deleteQuietly(finalExportBundleFile);
            }

            // Any recorded failure, or a missing operation, gives FAILED; otherwise the stop flag
            // chooses STOPPED over SUCCEEDED.
            SelfBackupState.STATE state = failureReason == null && operation != null ? (operation.isStopped() ? SelfBackupState.STATE.STOPPED : SelfBackupState.STATE.SUCCEEDED) : SelfBackupState.STATE.FAILED;
            selfBackupService.updateState(state, SelfBackupState.MODE.BACKUP, failureReason, null);
        }
    }

    public void stop(StopBackupSystemRequest request) throws SelfBackupServiceException {
        doStopBackupSystem(request);
    }

    private void doStopBackupSystem(StopBackupSystemRequest request) throws SelfBackupServiceException {
        try {
            Operation operation = operationService.getUnique(BACKUP_SYSTEM_VID);
            if (operation != null) {
                alerter.l7info("selfbackup.stop.backup.system.start");
                if (operation instanceof SelfBackupOperation) {
                    DateTime startTime = DatetimeUtils.getCurrentDatetime();
                    // A positive secondsToWait sets a deadline, and zero or less means signal once
                    // without waiting. For example, 10 seconds polls every 1.5 seconds and sends
                    // about seven stop signals before the timeout check.
                    DateTime endTime = request.getSecondsToWait() > 0 ? startTime.plusSeconds(request.getSecondsToWait()) : null;
                    while (endTime == null || endTime.isAfterNow()) {
                        // run leaves RUNNING only in its finally block, so this waits for the
                        // whole run to wind down, cleanup included.
                        if (!isRunning()) {
                            break;
                        }
                        operation.getProgressListener().stop();
                        if (endTime == null) {
                            break;
                        }
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            throw new SelfBackupServiceException(e);
                        }
                    }
                    // With no deadline this check comes right after the single signal, so it
                    // throws the timeout unless the run had already left RUNNING.
                    if (isRunning()) {
                        throw new SelfBackupServiceException(Lang.get("selfbackup.stop.backup.system.timeout"));
                    }
                    alerter.l7info("selfbackup.stop.backup.system.succeeded");
                } else {
                    // A registered operation of any other type is refused rather than signalled.
                    throw new SelfBackupServiceException(Lang.get("selfbackup.stop.backup.system.impossible"));
                }
            }
        } catch (Throwable t) {
            alerter.l7error("selfbackup.stop.backup.system.failed", Utils.getDescription(t));
            throw new SelfBackupServiceException(t);
        }
    }

    /**
     * True only while a copy of the shared state shows RUNNING in BACKUP mode, so a running
     * restore or other mode counts as not running.
     */
    private boolean isRunning() {
        SelfBackupState state = selfBackupService.getStateCopy();
        return SelfBackupState.MODE.BACKUP.equals(state.getMode()) && SelfBackupState.STATE.RUNNING.equals(state.getState());

    }

}
