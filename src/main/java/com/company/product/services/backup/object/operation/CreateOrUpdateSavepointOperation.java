/*
 * Turns a savepoint reported by a plugin into a Savepoint entity and attaches it to its backup
 * object in a transaction of its own. create builds the entity, either through the hypervisor's
 * processing integration or directly for self backups. addOrUpdateSavepoint calls create and skips
 * a savepoint whose creation time is already present. It then updates consumed space, child backup
 * object uuids and federated repository membership, renames the backup object, and saves it. Every
 * failure is rethrown as BackupObjectServiceException.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.CustomOptions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CreateOrUpdateSavepointOperation {
  @Autowired
  protected GenericResolver gr;

  @Autowired
  private IntegrationLocatorService integrationLocatorService;

  @Autowired
  @Qualifier("AlerterBackup")
  private Alerter alerter;

  @Autowired
  @Qualifier("AlerterBackupLifecycle")
  private Alerter alerterBackupLifecycle;

  @Autowired
  private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

  /**
   * Adds the savepoint built from {@code pluginSavepoint} to the backup object, or reuses the one
   * already present with the same creation time.
   *
   * @param backupObject
   *          given backup object
   * @param pluginSavepoint
   *          given plugin savepoint
   * @param br
   *          repository in which BO is backed up
   * @return the added or existing savepoint
   * @throws BackupObjectServiceException
   *           the backup object service exception
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public Savepoint addOrUpdateSavepoint(BackupObject backupObject, final AbstractPluginSavepoint pluginSavepoint,
      BackupRepository br) throws BackupObjectServiceException {
    // Any Throwable, errors included, is wrapped. Because rollbackFor covers Throwable, the
    // REQUIRES_NEW transaction rolls back, and the caller's own transaction is not part of it.
    try {
      // The instance comes from outside this new transaction, so it is reattached before its
      // savepoints, stats and federated members are read or changed.
      backupObject = gr.reattach(backupObject);

      Savepoint sp = create(backupObject, pluginSavepoint);

      // The lambda below needs an effectively final copy, because sp may later be replaced by the
      // existing savepoint.
      Savepoint finalSp = sp;
      boolean isSelfBackup = BackupObject.SOURCE_TYPE.SELF_BACKUP == backupObject.getSourceType();

      // Duplicates are found by creation time alone, not by uuid: two plugin savepoints with equal
      // created values count as one.
      Savepoint existingSp = backupObject.getSavepoints().stream()
          .filter(s -> s.getCreated().equals(finalSp.getCreated())).findAny().orElse(null);
      if (existingSp == null) {
        BackupObjectStats backupObjectStats = backupObject.getStats();
        // Put old values into consumed variable for updating BO stats
        long newConsumed = backupObjectStats.getConsumed() != null ? backupObjectStats.getConsumed() : 0;
        // Example: stats consumed 1000 plus a new savepoint consuming 250 gives 1250. A null on
        // either side counts as 0.
        newConsumed += sp.getConsumed() != null ? sp.getConsumed() : 0;
        backupObject.getSavepoints().add(sp);
        backupObjectStats.setConsumed(newConsumed);
        alerter.l7info(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.added",
            sp.getName(), sp.getUuid());
        alerterBackupLifecycle.l7info("services.bo.sp.lifecycle.discover",
            sp.getUuid(), backupObject.getUuid());
        // The encryption lookup runs only for objects that are not self backups and already have a
        // database id. That id is also copied onto the savepoint.
        if (!isSelfBackup && backupObject.getId() != null) {
          sp.setBackupObjectSavepointId(backupObject.getId());
          // Log the savepoint encryption state when it is known
          CheckEncryptionStateResponse encryptionStateResponse = savepointEncryptionOptionsService
              .getSavepointEncryptionState(sp);
          Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState =
              encryptionStateResponse.getEncryptionState();
          // A null state means the encryption state is unknown, so nothing is logged.
          if (spEncryptionState != null) {
            alerter.l7info("services.backup.bos.create.succeeded.with.encryption.detail",
                sp.getName(), sp.getUuid(), spEncryptionState.getOne().name(),
                spEncryptionState.getTwo().name());
          }
        }
      } else {
        // A savepoint with this creation time was already added by another call. The stored
        // instance is used and returned instead of the newly built one.
        alerter.l7info(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.added.other.thread", sp.getName(),
            sp.getUuid());
        sp = existingSp;
      }
      // The merge runs for parent, non-self-backup objects on both the new and the reused
      // savepoint paths.
      if (!backupObject.isChild() && !isSelfBackup) {
        SavepointProcessingIntegration integration = this.integrationLocatorService
            .getIntegrations(SavepointProcessingIntegration.class).get(backupObject.getHvType());
        List<String> savepointChildBackupObjectUuids = integration
            .getChildBackupObjectUuidsFromPluginSavepoint(pluginSavepoint);
        // The set drops duplicates. Example: plugin uuids [a, b] and stored uuids [b, c] give a, b
        // and c, in no fixed order.
        Set<String> childBackupObjectUuids = new HashSet<>();
        if (savepointChildBackupObjectUuids != null) {
          childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
        }
        if (!backupObject.getChildBackupObjectUuidList().isEmpty()) {
          for (String currentChildBo : backupObject.getChildBackupObjectUuidList()) {
            if (!childBackupObjectUuids.contains(currentChildBo)) {
              childBackupObjectUuids.add(currentChildBo);
            }
          }
        }
        backupObject.setChildBackupObjectUuids(new ArrayList<>(childBackupObjectUuids));
      }
      // For a federation member, the savepoint records both the member's id and the federation's
      // id. The member is added to the backup object only if no member with the same id is already
      // there.
      if (br.isFederatedRepositoryMember()) {
        sp.setActualRepositoryId(br.getId());
        sp.setFederatedRepositoryId(br.getFederatedRepositoryId());
        if (backupObject.getFederatedRepositoryMembers().stream()
            .noneMatch(frm -> frm.getId().equals(br.getId()))) {
          backupObject.getFederatedRepositoryMembers().add(br);
        }
      }
      // The backup object takes the name of the returned savepoint, whether it is new or existing.
      backupObject.setName(sp.getName());
      gr.save(backupObject);
      return sp;
    } catch (Throwable t) {
      throw new BackupObjectServiceException(t);
    }
  }

  /**
   * Self backups are built from the plugin fields, with neutral check and removal states and
   * metadata bytes decoded as UTF-8. The other listed types go to the integration registered for
   * the object's hvType. Any other source type raises FeatureNotSupportedException.
   */
  public Savepoint create(BackupObject bo, AbstractPluginSavepoint psp) throws BackupServiceException {
    Savepoint sp;
    switch (bo.getSourceType()) {
      case O365_GROUP:
      case O365_TEAMS:
      case ONE_DRIVE:
      case OUTLOOK:
      case OUTLOOK_OTHER:
      case OUTLOOK_USER:
      case SHARE_POINT:
      case SHARE_POINT_GROUP:
      case SHARE_POINT_PERSONAL:
      case VCLOUD_VAPP:
      case VCLOUD_VM:
      case VM_BACKUP:
      case FILE_LEVEL:
        SavepointProcessingIntegration integration = this.integrationLocatorService
            .getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
        sp = integration.wrapSavepoint(bo, psp);
        break;
      case SELF_BACKUP:
        sp = new Savepoint().setUuid(psp.getUuid())
            .setName(psp.getName())
            .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
            .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
            .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
            .setChecked(null)
            .setCreated(psp.getCreated())
            .setMetadata(psp.getSourceItemMetadata() == null ? null
                : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8));
        break;
      default:
        throw new FeatureNotSupportedException("unsupported source type: " + bo.getSourceType());
    }
    return sp;
  }
}
