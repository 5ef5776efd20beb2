/*
 * Declares the remote calls of the self backup: reading its info and state, checking and applying
 * settings, starting and stopping backups and restores, and per-repository queries.
 * checkEncryptionSettings and checkScheduleConflictsWithJobs take the same inputs that
 * applySettings carries, an EncryptionPasswordRequest base and a ScheduleDto, so settings can be
 * checked before they are applied. The varargs methods take Long repository ids, so a caller may
 * pass none, several or an array. Every call but getSelfBackupState fails with
 * SelfBackupManagementException.
 */
package com.company.product.api.services.selfbackup;

import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.api.services.selfbackup.dto.ApplySelfBackupSettingsRequest;
import com.company.product.api.services.selfbackup.dto.CheckCorrectSavepointPasswordRequest;
import com.company.product.api.services.selfbackup.dto.CheckCorrectSavepointPasswordResponse;
import com.company.product.api.services.selfbackup.dto.CheckEncryptionSettingsRequest;
import com.company.product.api.services.selfbackup.dto.CheckEncryptionSettingsResponse;
import com.company.product.api.services.selfbackup.dto.SelfBackupInfoHolderDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupStateDto;
import com.company.product.api.services.selfbackup.dto.SelfBackupTargetAttachmentDto;
import com.company.product.api.services.selfbackup.dto.StartBackupRequest;
import com.company.product.api.services.selfbackup.dto.StartRestoreRequest;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Remoting API of the SelfBackupManagement action; SelfBackupFacade implements it.
 */
public interface SelfBackupManagement {

    SelfBackupInfoHolderDto getSelfBackupInfo() throws SelfBackupManagementException;

    CheckEncryptionSettingsResponse checkEncryptionSettings(CheckEncryptionSettingsRequest request) throws SelfBackupManagementException;

    boolean checkScheduleConflictsWithJobs(ScheduleDto selfBackupScheduleDto) throws SelfBackupManagementException;

    void applySettings(ApplySelfBackupSettingsRequest request) throws SelfBackupManagementException;

    /**
     * The single-repository form of setDestroyBackupsOnRemoveBackupRepositories, taking a
     * primitive long id.
     */
    void setDestroyBackupsOnRemove(long brId, boolean isDestroy) throws SelfBackupManagementException;

    void setDestroyBackupsOnRemoveBackupRepositories(boolean isDestroy, Long... brIds) throws SelfBackupManagementException;

    long getBackupObject(long brId) throws SelfBackupManagementException;

    void startBackup(StartBackupRequest request) throws SelfBackupManagementException;

    void stopSelfBackup() throws SelfBackupManagementException;

    void startRestore(StartRestoreRequest request) throws SelfBackupManagementException;

    void dismissState() throws SelfBackupManagementException;

    /**
     * Answers with the counts of savepoints the stored password opened and did not open, plus the
     * savepoints it opened.
     */
    CheckCorrectSavepointPasswordResponse isMatchedPassword(CheckCorrectSavepointPasswordRequest request) throws SelfBackupManagementException;

    /**
     * The only call here that declares no checked exception.
     */
    SelfBackupStateDto getSelfBackupState();

    boolean isRestoreLimitReached() throws SelfBackupManagementException;

    boolean isBackupTarget(long brId) throws SelfBackupManagementException;

    List<Long> getSelfBackupTargetIds(Long... brIds) throws SelfBackupManagementException;

    List<SelfBackupTargetAttachmentDto> getSelfBackupTargetHasBackupObject(Long... brIds) throws SelfBackupManagementException;

    /**
     * Keyed by repository id, each id mapping to a Joda DateTime.
     */
    Map<Long, DateTime> getDateLastSelfBackupRepository(Long... brIds) throws SelfBackupManagementException;
}
