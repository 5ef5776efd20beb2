/*
 * Works out how a backup object's savepoints are encrypted and whether their passwords are
 * available, and returns this as a CheckEncryptionStateResponse. The component first reads the
 * encryption info of each savepoint through SavepointEncryptionOptionsService. It then counts the
 * savepoints that use backup encryption, and among those the ones whose password is available. It
 * compares these counts with the total to choose an ENCRYPTION_STATE and ENCRYPTION_PASSWORD_STATE
 * pair. A canProvidePassword flag computed along the way is passed unchanged into every response.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GetBackupObjectEncryptionStateOperation {
  @Autowired
  private GenericResolver gr;

  @Autowired
  private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

  @Autowired
  @Qualifier("AlerterBackup")
  private Alerter alerter;

  public CheckEncryptionStateResponse getBackupObjectEncryptionState(BackupObject bo) {
    // The rest of the method works on the object returned by reattach, not on the argument as
    // passed.
    bo = gr.reattach(bo);
    // Loads every Savepoint whose backupObjectSavepointId attribute equals this object's id; an
    // empty list ends in the NOT_ENCRYPTED branch below.
    List<Savepoint> savepointList = gr.getMultipleByAttribute(Savepoint.class, null, new Object[] { "backupObjectSavepointId", bo.getId() });
    List<Savepoint> encryptedSavepointList = new ArrayList<>();
    Map<Savepoint, BackupEncryptionInfo> savepointEncryptionInfoMap = new HashMap<>();
    // Starts true and can only turn false, because the check below runs only while it is still
    // true; once one encrypted self-backup savepoint has equal salt and pSalt, it stays false.
    boolean canProvidePassword = true;
    boolean isSelfBackup = BackupObject.SOURCE_TYPE.SELF_BACKUP == bo.getSourceType();
    for (Savepoint sp : savepointList) {
      try {
        // A savepoint that throws here gets no map entry but still counts in savepointList.size(),
        // so it pushes the result toward PARTIALLY_ENCRYPTED.
        BackupEncryptionInfo savepointEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, null);
        savepointEncryptionInfoMap.put(sp, savepointEncryptionInfo);
        if (savepointEncryptionInfo.isUseBackupEncryption() && canProvidePassword && isSelfBackup) {
          canProvidePassword = !savepointEncryptionInfo.getSalt().equals(savepointEncryptionInfo.getPSalt());
        }
      } catch (SavepointServiceException e) {
        // Savepoints whose encryption info cannot be read are skipped
      }
    }
    // Only counts matter below, so the unspecified HashMap iteration order does not affect the
    // outcome.
    savepointEncryptionInfoMap.forEach((savepoint, backupEncryptionInfo) -> {
      if (backupEncryptionInfo.isUseBackupEncryption()) {
        encryptedSavepointList.add(savepoint);
      }
    });
    // Also reached when every savepoint failed to load its info, since then no savepoint is marked
    // encrypted.
    if (encryptedSavepointList.isEmpty()) {
      return new CheckEncryptionStateResponse(false,
          new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.NOT_ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_APPLICABLE), canProvidePassword);
    } else if (savepointList.size() == encryptedSavepointList.size()) {
      List<Savepoint> passwordAvailableList = new ArrayList<>();
      for (Savepoint sp : encryptedSavepointList) {
        if (isPasswordAvailable(savepointEncryptionInfoMap.get(sp))) {
          passwordAvailableList.add(sp);
        }
      }
      if (passwordAvailableList.isEmpty()) {
        return new CheckEncryptionStateResponse(true,
            new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE), canProvidePassword);
      } else {
        if (encryptedSavepointList.size() == passwordAvailableList.size()) {
          return new CheckEncryptionStateResponse(true, new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE), canProvidePassword);
        } else {
          return new CheckEncryptionStateResponse(true, new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.PARTIALLY_AVAILABLE), canProvidePassword);
        }
      }
    } else if (savepointList.size() > encryptedSavepointList.size()) {
      List<Savepoint> passwordAvailableList = new ArrayList<>();
      for (Savepoint sp : encryptedSavepointList) {
        if (isPasswordAvailable(savepointEncryptionInfoMap.get(sp))) {
          passwordAvailableList.add(sp);
        }
      }
      if (encryptedSavepointList.size() == passwordAvailableList.size()) {
        return new CheckEncryptionStateResponse(true,
            new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.PARTIALLY_ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE), canProvidePassword);
      } else {
        if (!passwordAvailableList.isEmpty()) {
          return new CheckEncryptionStateResponse(true,
              new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.PARTIALLY_ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.PARTIALLY_AVAILABLE), canProvidePassword);
        } else {
          return new CheckEncryptionStateResponse(true,
              new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.PARTIALLY_ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE), canProvidePassword);
        }
      }
    } else {
      return new CheckEncryptionStateResponse(false,
          new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.NOT_ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_APPLICABLE), canProvidePassword);
    }
  }

  /**
   * True only when the savepoint uses backup encryption and needs no password; any Throwable is
   * sent to the backup alerter and counts as not available.
   */
  private boolean isPasswordAvailable(BackupEncryptionInfo backupEncryptionInfo) {
    try {
      return backupEncryptionInfo.isUseBackupEncryption() && !backupEncryptionInfo.isNeedPassword();
    } catch (Throwable t) {
      alerter.error(t);
      return false;
    }
  }
}
