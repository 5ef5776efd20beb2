/*
 * Keeps backup repository records in step with what the repository side reports and what users
 * have edited. It answers lookups by transporter host, bucket, container, tenant and state, and it
 * writes state, progress, alerts, sizes, statistics and S3 attributes. It also rolls federated
 * repositories up from their member repositories. Most writers reattach the caller's entity inside
 * `gr.writeInNew` or a `REQUIRES_NEW` transaction, change it and save it there, so the write
 * commits separately from the caller's transaction. Edits sit in `*Desired` fields until a state
 * update to an OK state calls `applyEditChanges` and clears the change status, or until `rollback`
 * discards them. Most public methods wrap any `Throwable` in `RepositoryServiceException`.
 */
package com.company.product.services.backup.repository;

import static com.company.product.services.core.dao.Restriction.NAME_ASC_CI;
import static com.company.product.services.inventory.core.type.InventoryTypeService.fromVid;
import static com.company.product.services.inventory.core.type.InventoryTypeService.getIdFromVid;
import static com.company.product.services.util.logging.Options.prefixedBy;
import static com.company.product.utils.StringUtils.isEmpty;

import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.exception.DuplicateRepositoryException;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.call.GetAvailableRepositoriesRequest;
import com.company.product.services.backup.repository.call.GetAvailableRepositoryCountRequest;
import com.company.product.services.backup.repository.call.GetRepositoryStatusStatisticResponse;
import com.company.product.services.backup.repository.call.GetStorageStatisticResponse;
import com.company.product.services.backup.repository.call.UpdateRepositoryAttributeRequest;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.dto.RepositoryStatusDto;
import com.company.product.services.backup.repository.dto.StorageStatisticDto;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.backup.repository.model.StateInfo.CHANGE_STATUS;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterCriterion.TYPE;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful.STATE;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BackupRepositoryService {

  /**
   * Alerter for this service's own log lines and errors; the discovery alerter below is only used
   * to register listeners.
   */
  @Autowired
  @Qualifier("AlerterBackup")
  private Alerter alerter;

  @Autowired
  @Qualifier("AlerterDiscovery")
  private Alerter discoveryAlerter;

  /**
   * Generic resolver used for nearly every read and write in this class; several callers depend on
   * its `reattach` returning a managed copy of a detached entity.
   */
  @Autowired
  private GenericResolver gr;

  @Autowired
  private BackupObjectService backupObjectService;

  @Autowired
  @Qualifier("SettingsService")
  protected SettingsService settingsService;

  @Autowired
  private BackupRepositoryTimeService backupRepositoryTimeService;

  @Autowired
  protected OperationService operationService;

  @Autowired
  private BackupService backupService;

  @Autowired
  private SavepointService savepointService;

  @Autowired
  private BackupRepositoryDao backupRepositoryDao;

  /**
   * Registration has to run after injection because it needs `discoveryAlerter`, which is not set
   * while the constructor runs.
   */
  @PostConstruct
  private void init() {
    discoveryAlerter.addListenersForInstance(this);
  }

  /**
   * Matches on the desired transporter host only, so a repository that is still moving away from
   * this host is not returned; a null restriction means a plain equality lookup.
   */
  public List<BackupRepository> getAssignedRepositories(TransporterHost transporterHost) throws RepositoryServiceException {
    try {
      return gr.getMultipleByAttribute(BackupRepository.class, null, "transporterHostDesired", transporterHost);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Uses the same single criterion as `getAssignedRepositories`, so the count and the list agree
   * for the same host.
   */
  public int getAssignedRepositoryCount(TransporterHost transporterHost) throws RepositoryServiceException {
    try {
      return gr.getInstanceCount(BackupRepository.class, null, "transporterHostDesired", transporterHost);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Both attribute pairs must match: desired host equal to the argument and type `AMAZON_EBS`.
   */
  public BackupRepository getAssignedAmazonEbsRepository(TransporterHost transporterHost) throws RepositoryServiceException {
    try {
      return gr.getSingleByAttribute(BackupRepository.class, null,
          "transporterHostDesired", transporterHost,
          "type", BackupRepository.TYPE.AMAZON_EBS);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * The disjunction matches a repository when either its current or its desired transporter host
   * is the given host, so repositories in the middle of a host change are included from both
   * sides.
   */
  public List<BackupRepository> getRepositoriesReferencedBy(TransporterHost transporterHost) throws RepositoryServiceException {
    try {
      return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(), "transporterHost", transporterHost, "transporterHostDesired", transporterHost);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * One transaction rolled back on any `Throwable`. Loads repositories of the S3-compatible types
   * and keeps only those whose bucket belongs to the given discovery item. For each one whose
   * desired key or secret differs from the parameters, the old desired values move into the actual
   * fields, the new ones become desired, and the change is marked pending. Only changed
   * repositories are returned. Example: usernameDesired "A" and parameter "B" give username "A"
   * and usernameDesired "B".
   */
  @Transactional(rollbackFor = Throwable.class)
  public List<BackupRepository> refreshAwsBackupRepositoryCredential(Long awsDiscoveryIdParam, String accessKeyParam, String secretKeyParam) {
    List<BackupRepository> awsBackupRepositories = gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
        "type", BackupRepository.TYPE.getS3Compatible());

    List<BackupRepository> processingBackupRepository = filterAwsBackupRepositoryByDiscoveryId(awsDiscoveryIdParam, awsBackupRepositories);

    List<BackupRepository> refreshedBackupRepositories = new ArrayList<>();
    for (BackupRepository backupRepository : processingBackupRepository) {
      alerter.l7info(prefixedBy(backupRepository), "services.br.credential.checking.condition.before.change");

      // `equals` is called on the stored desired username and password, so both must be non-null
      // for a repository that reaches this point.
      boolean isUserNameOutOfDate = !backupRepository.getUsernameDesired().equals(accessKeyParam);
      boolean isPasswordOutOfDate = !backupRepository.getPasswordDesired().equals(secretKeyParam);

      if (isUserNameOutOfDate || isPasswordOutOfDate) {
        alerter.l7info(prefixedBy(backupRepository), "services.br.credential.change");
        // Each actual field is copied before its desired field is overwritten; reversing the order
        // would put the new credential into both fields and lose the previous one.
        backupRepository.setUsername(backupRepository.getUsernameDesired());
        backupRepository.setUsernameDesired(accessKeyParam);
        backupRepository.setPassword(backupRepository.getPasswordDesired());
        backupRepository.setPasswordDesired(secretKeyParam);
        // Marks the credential edit as pending, leaving the desired and actual fields apart until
        // the edit is applied or rolled back.
        backupRepository.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
        // Flushed per repository, so an error on a later repository still rolls back the earlier
        // writes, because they share the one transaction.
        gr.saveAndFlush(backupRepository);
        refreshedBackupRepositories.add(backupRepository);
      }
    }

    return refreshedBackupRepositories;
  }

  /**
   * @param awsDiscoveryIdParam
   * @param awsBackupRepositories
   * @return the list of backup repositories with the same awsDiscoveryId parameter as in the discovery item
   */
  private List<BackupRepository> filterAwsBackupRepositoryByDiscoveryId(Long awsDiscoveryIdParam, List<BackupRepository> awsBackupRepositories) {
    List<BackupRepository> result = new ArrayList<>();
    for (BackupRepository backupRepository : awsBackupRepositories) {
      // Repositories without a bucket cannot be traced to a discovery item and are skipped; past
      // this check the bucket, its region and its discovery item are dereferenced without null
      // checks.
      if (backupRepository.getBucket() == null) {
        continue;
      }
      Long repositoryId = backupRepository.getBucket().getRegion().getDiscoveryItem().getId();
      // `Objects.equals` accepts a null parameter, which then matches only a discovery item with a
      // null id.
      if (Objects.equals(repositoryId, awsDiscoveryIdParam)) {
        result.add(backupRepository);
      }
    }

    return result;
  }

  /**
   * Loads every repository and filters in memory on `isNew`, so the cost grows with the total
   * number of repositories.
   */
  public List<BackupRepository> getCreatingRepositories() throws RepositoryServiceException {
    List<BackupRepository> result = new ArrayList<>();

    try {
      List<BackupRepository> brList = gr.getAll(BackupRepository.class);

      for (BackupRepository br : brList) {
        if (br.isNew()) {
          result.add(br);
        }
      }

      return result;
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Starts from repositories that have a uuid. Federated members are dropped on request.
   * `SKIP_ASSIGNED` drops repositories that have a master-tenant vid, `INCLUDE_ASSIGNED_ONLY`
   * keeps only those, and any other fencing value adds no criterion.
   */
  public List<BackupRepository> getAvailableRepositories(GetAvailableRepositoriesRequest request) throws RepositoryServiceException {
    try {
      Filter filter = Filter.create(FilterCriterion.create("uuid", TYPE.NOT_NULL));

      if (request.isSkipFederatedRepositoryMembers()) {
        filter.add(FilterCriterion.create("federatedRepositoryId", TYPE.NULL));
      }

      switch (request.getFencingFilter()) {
        case SKIP_ASSIGNED:
          filter.add(FilterCriterion.create("masterTenantVid", TYPE.NULL));
          break;
        case INCLUDE_ASSIGNED_ONLY:
          filter.add(FilterCriterion.create("masterTenantVid", TYPE.NOT_NULL));
          break;
        default:
          break;
      }

      return gr.getList(BackupRepository.class, filter).getList();
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Builds the same base filter as the list variant, but only `SKIP_ASSIGNED` adds a fencing
   * criterion; no other fencing value narrows the count.
   */
  public int getAvailableRepositoryCount(GetAvailableRepositoryCountRequest request) throws RepositoryServiceException {
    try {
      Filter filter = Filter.create(FilterCriterion.create("uuid", TYPE.NOT_NULL));

      if (request.isSkipFederatedRepositoryMembers()) {
        filter.add(FilterCriterion.create("federatedRepositoryId", TYPE.NULL));
      }

      if (request.getFencingFilter() == GetAvailableRepositoryCountRequest.FENCING_FILTER.SKIP_ASSIGNED) {
        filter.add(FilterCriterion.create("masterTenantVid", TYPE.NULL));
      }

      return gr.getInstanceCount(BackupRepository.class, filter);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Streams repositories ordered by name, case-insensitively, to the callback. Repositories whose
   * create or import is still pending are skipped. An exception thrown by the callback surfaces
   * here wrapped in `RepositoryServiceException`.
   */
  public void getAvailableRepositories(final IteratorCallback<BackupRepository> callback) throws RepositoryServiceException {
    try {
      gr.iterateMultipleByAttribute(BackupRepository.class,
          item -> {
            BackupRepository br = item;
            if (!br.getStateInfo().getChangeStatus().createIsPending() && !br.getStateInfo().getChangeStatus().importIsPending()) {
              callback.process(br);
            }
          },
          NAME_ASC_CI);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Writes the progress value in its own write unit on the reattached state info.
   */
  public void setProgress(BackupRepository br, Integer progress) throws RepositoryServiceException {
    try {
      this.gr.writeInNew(
          () -> {
            BackupRepository localRepository = this.gr.reattach(br);
            StateInfo stateInfo = localRepository.getStateInfo();

            // A positive progress while the status is `NONE` is logged as an error but still
            // stored. Example: progress 40 with status `NONE` logs the fault and saves 40; a null
            // or 0 progress never logs.
            if (progress != null && progress > 0 && stateInfo.getStatus() == STATUS.NONE) {
              alerter.l7error(prefixedBy(br), "services.br.progress.change.fault", progress, stateInfo.getStatus());
            }

            stateInfo.setProgress(progress);

            this.gr.saveAndFlush(stateInfo);
          });


      // Logged only after `writeInNew` returns, so a failed write skips the info line and goes to
      // the catch.
      alerter.l7info(prefixedBy(br), "services.br.progress.change", progress);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Applies a partial state update in its own write unit; a null field in the request leaves the
   * matching stored value unchanged.
   */
  public void updateRepositoryState(UpdateRepositoryStateRequest request) throws RepositoryServiceException {
    try {
      this.gr.writeInNew(
          () -> {
            BackupRepository localRepository = this.gr.reattach(request.getBackupRepository());
            StateInfo stateInfo = localRepository.getStateInfo();
            STATE state = request.getState();
            boolean hasStateSet = state != null;

            if (request.getAttached() != null) {
              // Whenever an attached flag is supplied, the detach reason is overwritten with the
              // request's value, also when attaching.
              stateInfo
                  .setAttached(request.getAttached())
                  .setDetachReason(request.getDetachReason());

              if (request.getAttached()) {
                // A successful attach starts the attach retry counter from scratch.
                stateInfo.resetAttachRetryCount();
              }
            }

            if (request.getStatus() != null) {
              stateInfo.setStatus(request.getStatus());
            }

            if (request.getInterruptSpaceReclaim() != null) {
              stateInfo.setInterruptSpaceReclaim(request.getInterruptSpaceReclaim());
            }

            if (request.getSpaceReclaimInterrupted() != null) {
              stateInfo.setSpaceReclaimInterrupted(request.getSpaceReclaimInterrupted());
            }

            if (request.getMaintenanceInterrupted() != null) {
              stateInfo.setMaintenanceInterrupted(request.getMaintenanceInterrupted());
            }

            // Runs after the explicit status step, so a request that sets a state also resets the
            // status to `NONE` and the progress to 0. Example: status `SELF_HEALING` together with
            // state OK ends as status `NONE`, progress 0.
            if (hasStateSet) {
              stateInfo
                  .setState(state)
                  .setStatus(STATUS.NONE)
                  .setProgress(0);

              // On an OK state the alert is cleared and pending edits are applied before the
              // change status is reset; resetting first would leave edited desired values
              // unapplied with no pending marker.
              if (state.isOk()) {
                stateInfo.setAlert(null);
                localRepository.applyEditChanges();
                stateInfo.setChangeStatus(CHANGE_STATUS.NONE);
              }
            }

            this.gr.saveAndFlush(localRepository);
          });

      alerter.l7info(prefixedBy(request.getBackupRepository()), "services.br.attribute.change", String.valueOf(request));
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Runs as the master tenant. It loads the master repository whose id is taken from the vid and
   * reuses the request, which is mutated to point at that repository. After a successful attach it
   * clears `EventError83` alarms for it. Failures are logged through `alerter.error` and not
   * rethrown.
   */
  public void updateMasterRepositoryState(final String masterTenantVid, final UpdateRepositoryStateRequest request) throws RepositoryServiceException {
    try {
      new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          BackupRepository masterTenantBr = gr.get(BackupRepository.class, getIdFromVid(masterTenantVid));
          // `updateRepositoryState` opens its own write unit, so the state is committed before the
          // alarms are cleared.
          updateRepositoryState(request.setBackupRepository(masterTenantBr));

          if (request.getAttached() != null
              && request.getAttached()) {
            alerter.clearAlarmsForItem(masterTenantBr, EventError83.class);
          }
          return null;
        }
      }.runAsMasterNoException();
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Stores the alert in its own write unit.
   */
  public void attachAlert(final BackupRepository br, final Alert alert) throws RepositoryServiceException {
    try {
      this.gr.writeInNew(
          () -> {
            BackupRepository localRepository = this.gr.reattach(br);
            StateInfo stateInfo = localRepository.getStateInfo();

            // With no alert yet, the given alert object is attached. Otherwise the existing alert
            // keeps its identity and only its title, description and error code are replaced.
            if (stateInfo.getAlert() == null) {
              stateInfo.setAlert(alert);
            } else {
              stateInfo.getAlert()
                  .setTitle(alert.getTitle())
                  .setDescription(alert.getDescription())
                  .setErrorCode(alert.getErrorCode());
            }

            this.gr.saveAndFlush(stateInfo);
          });

      alerter.l7info(prefixedBy(br), "services.br.alert.change", String.valueOf(alert));
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Discards pending edits in its own write unit.
   */
  public void rollback(final BackupRepository br) throws RepositoryServiceException {
    try {
      this.gr.writeInNew(
          () -> {
            BackupRepository localRepository = this.gr.reattach(br);
            StateInfo stateInfo = localRepository.getStateInfo();

            localRepository.rollbackEditChanges();
            // A repository whose creation is still pending keeps its create marker; any other
            // change status goes back to `NONE`.
            if (!stateInfo.getChangeStatus().createIsPending()) {
              localRepository.getStateInfo().setChangeStatus(CHANGE_STATUS.NONE);
            }

            this.gr.saveAndFlush(localRepository);
          });

      alerter.l7info(prefixedBy(br), "services.br.rollback");
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Runs in a new transaction rolled back on any `Throwable`, copying identity and consistency
   * from a repository query result. Callers must use the returned instance, because the parameter
   * is replaced by the reattached copy.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public BackupRepository update(BackupRepository br, RepositoryQueryResponse result) throws RepositoryServiceException {
    try {
      br = gr.reattach(br);
      StateInfo stateInfo = br.getStateInfo();
      // Only a repository not yet created takes the uuid from the result, so an existing uuid is
      // never overwritten here.
      if (br.isNew()) {
        br.setUuid(result.getUuid());
      }
      // For an import, the storage layout, compression and deduplication come from the result
      // rather than from user input.
      if (stateInfo.getChangeStatus().importIsPending()) {
        BackupRepository.DATA_STORAGE_TYPE dataStorageType = DtoHelperService.convertTo(BackupRepository.DATA_STORAGE_TYPE.class, result.getDataStorageType());
        boolean isIncrementalWithFullBackups = BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.equals(dataStorageType);

        br.setDataStorageType(dataStorageType)
            .setCompression(DtoHelperService.convertTo(Storage.COMPRESSION.class, result.getCompression()))
            .setDeduplication(result.getDeduplication());

        // For incremental-with-full-backups storage, the consolidation schedule is switched off in
        // both the actual and the desired field, so no pending edit can turn it back on.
        if (isIncrementalWithFullBackups) {
          br.getMaintenanceInfo().setUseConsolidationSchedule(false).setUseConsolidationScheduleDesired(false);
          gr.save(br.getMaintenanceInfo());
        }
      }

      // Consistency and the maintenance-interrupted flag are copied on every call, whatever the
      // change status.
      stateInfo.setConsistent(result.isConsistent());
      stateInfo.setMaintenanceInterrupted(result.isMaintenanceInterrupted());

      gr.save(br);
      gr.save(stateInfo);
      return br;
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Works out the repository clock and then delegates to the private overload inside this new
   * transaction. S3 or Azure object-lock types ask the time service. Types with local object lock
   * use the time in the result when it is positive. Otherwise no repository time is recorded.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public BackupRepository updateStats(BackupRepository br, RepositoryQueryResponse result, long count) throws RepositoryServiceException {
    try {
      DateTime repositoryTime = null;
      if (BackupRepository.TYPE.supportsS3ObjectLock(br.getType()) || BackupRepository.TYPE.supportAzureBlobObjectLock(br.getType())) {
        repositoryTime = backupRepositoryTimeService.getRepositoryServerTime(br);
      } else if (BackupRepository.TYPE.supportsLocalObjectLock(br) && result.getRepositoryTime() > 0) {
        // A repository time of 0 or less in the result counts as absent; a positive value is read
        // as epoch milliseconds by `DateTime(long)`.
        repositoryTime = new DateTime(result.getRepositoryTime());
      }

      return updateStats(br, result, count, repositoryTime);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Copies sizes, ratios and the backup count from the result into the stats, creating the stats
   * object when missing, and saves the repository, stats and state info.
   */
  private BackupRepository updateStats(BackupRepository br, RepositoryQueryResponse result, long count, DateTime repositoryTime) throws RepositoryServiceException {
    try {
      br = gr.reattach(br);
      if (br.getStats() == null) {
        br.setStats(new BackupRepositoryStats());
      }
      // Object lock counts as supported for S3 or Azure immutability support, or for local
      // immutability only when a repository time was obtained.
      boolean isSupportedObjectLock = br.isS3CompatibleImmutableObjectLockSupported() ||
          br.isAzureBlobImmutableObjectLockSupported() || (repositoryTime != null && br.canSupportLocalImmutableObjectLock());
      // `updatedRepositoryTime` records the local clock at the moment the repository time was
      // read; `getRepositoryTime` uses the pair to extrapolate, and both are set to null together
      // when no time was read.
      br.getStats()
          .setCompressionRatio(result.getCompressionRatio())
          .setDeduplicationRatio(result.getDeduplicationRatio())
          .setCapacity(result.getTotalSize())
          .setFreeSpace(result.getFreeSize())
          .setAllocated(result.getAllocatedSize())
          .setConsumed(result.getConsumedSize())
          .setBackupCount(count)
          .setObjectLockSupported(isSupportedObjectLock)
          .setRepositoryTime(repositoryTime)
          .setUpdatedRepositoryTime(repositoryTime != null ? DateTime.now() : null);

      br.getStateInfo().setConsistent(result.isConsistent());

      // The pre-repair corrupted-savepoint count is cleared only when maintenance was not
      // interrupted and no metadata backup exists; otherwise the earlier count is kept.
      if (!result.isMaintenanceInterrupted() && !result.isHasMetadataBackup()) {
        br.getStats().setCorruptedSavepointCountBeforeSpaceReclaimRepair(null);
      }

      gr.save(br);
      gr.save(br.getStats());
      gr.save(br.getStateInfo());
      return br;
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Stores the count in a new transaction, creating the stats when missing; the repository is
   * saved too, because the stats link may have just been set.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public BackupRepository updateCorruptedSavepointCountBeforeSpaceReclaimRepair(BackupRepository br, Long count) throws RepositoryServiceException {
    try {
      br = gr.reattach(br);
      if (br.getStats() == null) {
        br.setStats(new BackupRepositoryStats());
      }

      br.getStats()
          .setCorruptedSavepointCountBeforeSpaceReclaimRepair(count);

      gr.save(br);
      gr.save(br.getStats());

      return br;
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * The alias joins the state info so that its status can be matched against the set of
   * intermediate statuses.
   */
  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public Collection<BackupRepository> getInIntermediateStatuses() throws RepositoryServiceException {
    try {
      return gr.getMultipleByAttribute(BackupRepository.class,
          Restriction.withAlias(
              "stateInfo"), "stateInfo.status", STATUS.getIntermediateStates());
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Both conditions apply: detached, with a detach reason from the maintenance set.
   */
  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public Collection<BackupRepository> getDetachedByMaintenance() throws RepositoryServiceException {
    try {
      return gr.getMultipleByAttribute(BackupRepository.class,
          Restriction.withAlias("stateInfo"), "stateInfo.isAttached", false, "stateInfo.detachReason", StateInfo.DETACH_REASON.getMaintenanceReasons());
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }


  /**
   * Matches a repository whose current or desired bucket is in the list, so repositories moving
   * between buckets are found from either side; the Wasabi, Backblaze, S3-compatible and Azure
   * variants below use the same current-or-desired rule.
   */
  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<BackupRepository> getByBuckets(List<Bucket> buckets) throws RepositoryServiceException {
    try {
      return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(), "bucket", buckets, "bucketDesired", buckets);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<BackupRepository> getByWasabiBuckets(List<WasabiBucket> buckets) throws RepositoryServiceException {
    try {
      return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(), "wasabiBucket", buckets, "wasabiBucketDesired", buckets);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<BackupRepository> getByBackblazeBuckets(List<BackblazeBucket> backblazeBuckets) throws RepositoryServiceException {
    try {
      return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
          "backblazeBucket", backblazeBuckets, "backblazeBucketDesired", backblazeBuckets);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<BackupRepository> getByS3CompatibleBuckets(List<S3CompatibleBucket> s3CompatibleBuckets) throws RepositoryServiceException {
    try {
      return gr.getMultipleByAttribute(
          BackupRepository.class,
          Restriction.useDisjunction(),
          "s3CompatibleBucket",
          s3CompatibleBuckets,
          "s3CompatibleBucketDesired",
          s3CompatibleBuckets
      );
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Puts the repository back into the create path: the uuid is cleared, the change status becomes
   * `RECREATE_PENDING` and the repository is marked detached. The repository and its state are
   * flushed separately in a new transaction.
   */
  @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
  public BackupRepository resetBackupRepositoryToNew(BackupRepository br) throws RepositoryServiceException {
    try {
      br = gr.reattach(br);
      br.setUuid(null);
      StateInfo stateInfo = br.getStateInfo().setChangeStatus(CHANGE_STATUS.RECREATE_PENDING).setAttached(false);
      gr.saveAndFlush(br);
      gr.saveAndFlush(stateInfo);
      return br;
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Same reset as `resetBackupRepositoryToNew`, but with `IMPORT_PENDING`, so a later `update`
   * copies storage type, compression and deduplication from the query result.
   */
  @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
  public BackupRepository resetBackupRepositoryToImport(BackupRepository br) throws RepositoryServiceException {
    try {
      br = gr.reattach(br);
      br.setUuid(null);
      StateInfo stateInfo = br.getStateInfo().setChangeStatus(CHANGE_STATUS.IMPORT_PENDING).setAttached(false);
      gr.saveAndFlush(br);
      gr.saveAndFlush(stateInfo);
      return br;
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Deletes the repository in a transaction that is rolled back on any `Throwable`.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class)
  public void remove(BackupRepository br) throws RepositoryServiceException {
    try {
      gr.removeAndFlushWithoutH2UndoLog(br);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * The desired size is taken from the caller's instance `br`, not from the reattached copy, so it
   * reverts to the size held by the passed object.
   */
  public void revertDesiredSize(final BackupRepository br) throws RepositoryServiceException {
    try {
      this.gr.writeInNew(
          () -> {
            BackupRepository localRepository = this.gr.reattach(br);
            localRepository.setStorageSizeDesired(br.getStorageSize());
            this.gr.saveAndFlush(localRepository);
          });

      alerter.l7info(prefixedBy(br), "services.br.storage.size.reverted");
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Stores the volume geometry in both the actual and the desired fields, so no pending size edit
   * remains. Both size arguments must be non-null, since they are unboxed for the arithmetic.
   */
  public void setVolumeInfo(final BackupRepository br, final Long storageSize, final Long chunkSize, final String volumeType) throws RepositoryServiceException {
    try {
      this.gr.writeInNew(
          () -> {
            BackupRepository localRepository = this.gr.reattach(br);
            // Minimum size is the smaller of twice the chunk size and the storage size. Example:
            // chunk 10 and storage 15 give 20 > 15, so 15; chunk 5 and storage 100 give 10.
            Long minStorageSize = chunkSize * 2 > storageSize ? storageSize : (chunkSize * 2);
            localRepository
                .setStorageSizeDesired(storageSize)
                .setStorageSize(storageSize)
                .setMinStorageSize(minStorageSize)
                .setMinStorageSizeDesired(minStorageSize)
                .setChunkSize(chunkSize)
                .setVolumeType(volumeType);
            this.gr.saveAndFlush(localRepository);
          });

      alerter.l7info(prefixedBy(br), "services.br.volume.info.change", storageSize, chunkSize, volumeType);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Writes the size to both the desired and the actual field in one write unit, so the two stay
   * equal.
   */
  public void updateStorageSize(final BackupRepository br, final Long storageSize) throws RepositoryServiceException {
    try {
      this.gr.writeInNew(
          () -> {
            BackupRepository localRepository = this.gr.reattach(br);
            localRepository
                .setStorageSizeDesired(storageSize)
                .setStorageSize(storageSize);
            this.gr.saveAndFlush(localRepository);
          });

      alerter.l7info(prefixedBy(br), "services.br.storage.size.change", storageSize);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * The onboard repository is the single one of type `LOCAL`.
   */
  public BackupRepository getOnboardRepository() throws RepositoryServiceException {
    try {
      return gr.getSingleByAttribute(BackupRepository.class, null, "type", BackupRepository.TYPE.LOCAL);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Fails when another repository already uses the desired path, as narrowed by type. The first
   * candidate with a different id is warned about and thrown in the exception, and the
   * repository's own record is ignored. `br.getId()` must be non-null.
   */
  public void checkBackupRepositoryPathInUse(BackupRepository br) throws DuplicateRepositoryException {
    List<BackupRepository> candidates = handleCheckPathInUsedLogic(br);
    for (BackupRepository candidate : candidates) {
      if (!br.getId().equals(candidate.getId())) {
        alerter.l7warn(Lang.get("services.br.path.already.exists", candidate.getName()));
        throw new DuplicateRepositoryException(candidate);
      }
    }
  }

  /**
   * Matches stored repositories on the desired path, case-insensitively. Cloud types also need the
   * same actual type and an actual username equal to the desired one. `LOCAL`, `SAAS` and
   * `AMAZON_EBS` need the same host and port on the transporter host. Any other type keeps every
   * path match.
   */
  private List<BackupRepository> handleCheckPathInUsedLogic(BackupRepository br) {
    List<BackupRepository> candidates = gr.getMultipleByAttribute(BackupRepository.class, Restriction.ignoreCaseEq(), "pathDesired", br.getPathDesired());

    BackupRepository.TYPE typeDesired = br.getTypeDesired();
    if (BackupRepository.TYPE.isCloudRepository(typeDesired)) {
      return candidates.stream()
          .filter(r -> r.getType().equals(typeDesired) && r.getUsername().equals(br.getUsernameDesired()))
          .collect(Collectors.toList());
    }

    if (BackupRepository.TYPE.LOCAL.equals(typeDesired)
        || BackupRepository.TYPE.SAAS.equals(typeDesired)
        || BackupRepository.TYPE.AMAZON_EBS.equals(typeDesired)) {
      // Compares each candidate's current transporter host with the checked repository's desired
      // one, so both must be set for these types.
      return candidates.stream()
          .filter(r -> r.getTransporterHost().getHost().equals(br.getTransporterHostDesired().getHost())
              && r.getTransporterHost().getPort().equals(br.getTransporterHostDesired().getPort()))
          .collect(Collectors.toList());
    }
    return candidates;
  }

  /**
   * Path conflicts are narrowed to repositories created in this tenant: those with a uuid and no
   * master-tenant vid. Assigned or uncreated ones do not count.
   */
  public boolean isRepositoryPathUsedInCurrentTenant(BackupRepository br) throws RepositoryServiceException {
    try {
      List<BackupRepository> candidates = handleCheckPathInUsedLogic(br);
      if (!candidates.isEmpty()) {
        // keep created repositories that are not assigned from the master tenant
        candidates = candidates.stream().
            filter(r -> r.getUuid() != null && r.getMasterTenantVid() == null)
            .collect(Collectors.toList());
      }

      return !candidates.isEmpty();
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Copies statistics from the tenant-side copy of a master repository into the master's stats.
   * The copy is found by master vid, running as system in the repository's tenant. Stats are
   * copied only when both paths are equal; capacity is not copied. `br.getStats()` must be
   * non-null when a match is found. Errors are logged, not thrown.
   */
  public void updateBackupStats(BackupRepository br) {
    try {
      String masterVid = InventoryTypeService.toVid(br);
      // The tenant uuid and path are read before switching identity and are then only captured by
      // the closure.
      String tenantUuid = gr.reattach(br.getTenant()).getUuid();
      String pathInMaster = br.getPath();
      if (!isEmpty(pathInMaster)) {
        BackupRepositoryStats localStats = new RunAsClosure() {
          @Override
          public <T> T execute() {
            BackupRepository localRepo = gr.getSingleByAttribute(BackupRepository.class, null, "masterTenantVid", masterVid);
            if (localRepo == null) {
              // A missing tenant-side copy only produces a warning, and the closure returns null,
              // so the master's stats stay as they are.
              alerter.l7warn("services.br.local.br.not.existed", masterVid, tenantUuid);
            } else {
              if (pathInMaster.equals(localRepo.getPath())) {
                return localRepo != null ? (T) (new BackupRepositoryStats()
                    .setBackupCount(localRepo.getStats().getBackupCount())
                    .setFreeSpace(localRepo.getStats().getFreeSpace())
                    .setConsumed(localRepo.getStats().getConsumed())
                    .setAllocated(localRepo.getStats().getAllocated())
                    .setCompressionRatio(localRepo.getStats().getCompressionRatio())
                    .setDeduplicationRatio(localRepo.getStats().getDeduplicationRatio())
                    .setObjectLockSupported(localRepo.getStats().getObjectLockSupported())
                    .setRepositoryTime(localRepo.getStats().getRepositoryTime())
                    .setUpdatedRepositoryTime(localRepo.getStats().getUpdatedRepositoryTime())) : null;
              }
            }
            return null;
          }
        }.runAsSystem(tenantUuid);
        // A null result, whether from no copy, a path mismatch or an empty path skipped earlier,
        // leaves `br` unsaved.
        if (localStats != null) {
          br.getStats()
              .setBackupCount(localStats.getBackupCount())
              .setFreeSpace(localStats.getFreeSpace())
              .setConsumed(localStats.getConsumed())
              .setAllocated(localStats.getAllocated())
              .setCompressionRatio(localStats.getCompressionRatio())
              .setDeduplicationRatio(localStats.getDeduplicationRatio())
              .setObjectLockSupported(localStats.getObjectLockSupported())
              .setRepositoryTime(localStats.getRepositoryTime())
              .setUpdatedRepositoryTime(localStats.getUpdatedRepositoryTime());
          gr.save(br);
        }
      }
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Estimates the current repository clock as the stored repository time plus the local time
   * elapsed since it was recorded. Example: stored 10:00:00 recorded at local 09:59:50, now
   * 10:00:30, gives a 40 s difference and 10:00:40. With no stats or no stored time, the local
   * clock is returned.
   */
  public DateTime getRepositoryTime(BackupRepository br) {
    br = gr.reattach(br);
    BackupRepositoryStats stats = br.getStats();
    DateTime now = DateTime.now();
    if (stats != null && stats.getRepositoryTime() != null) {
      // `updateStats` sets the recorded local time whenever it sets a repository time, so both are
      // present together.
      long diffTime = now.getMillis() - stats.getUpdatedRepositoryTime().getMillis();
      return br.getStats().getRepositoryTime().plus(diffTime);
    }
    return now;
  }

  /**
   * Counts savepoints whose immutability ends at or after the estimated repository clock. A
   * federated member is matched by actual repository id; other repositories are matched through
   * their backup object ids. Errors are logged and reported as false.
   */
  @Transactional(readOnly = true)
  public boolean hasImmutableSavepoint(BackupRepository br) {
    try {
      br = gr.reattach(br);
      // Repositories without object-lock support can never hold an immutable savepoint, so no
      // query is run.
      if (br == null || !br.isImmutableObjectLockSupported()) {
        return false;
      }

      DateTime repositoryTime = getRepositoryTime(br);
      List<FilterCriterion> criteria;

      if (br.isFederatedRepositoryMember()) {
        criteria = CollectionUtils.arl(
            new FilterCriterion()
                .setName("actualRepositoryId")
                .setType(TYPE.EQ)
                .setValue(br.getId()),
            new FilterCriterion().setName("immutableExpired")
                .setType(TYPE.GTE)
                .setValue(repositoryTime)
        );
      } else {
        List<Long> backupObjectIdList = backupObjectService.getIdsByRepository(br);
        // With no backup objects there can be no savepoint, so the method returns before building
        // an empty `IN` criterion.
        if (backupObjectIdList.isEmpty()) {
          return false;
        }

        criteria = CollectionUtils.arl(
            new FilterCriterion()
                .setName("backupObjectSavepointId")
                .setType(TYPE.IN)
                .setValues(new ArrayList<>(backupObjectIdList)),
            new FilterCriterion()
                .setName("immutableExpired")
                .setType(TYPE.GTE)
                .setValue(repositoryTime)
        );
      }

      Filter filter = Filter.create().setCriteria(criteria);
      int totalImmutableSp = gr.getInstanceCount(Savepoint.class, filter);
      return totalImmutableSp > 0;
    } catch (Throwable t) {
      alerter.error(t);
      return false;
    }
  }

  /**
   * Adds up sizes over the repositories chosen by `getBackupRepositoryListForStorageStatistic`, in
   * `BigInteger` so that large totals cannot overflow a long.
   */
  @Transactional(readOnly = true)
  public GetStorageStatisticResponse getSumStorageValues() throws RepositoryServiceException {
    try {
      List<BackupRepository> repositoryList = getBackupRepositoryListForStorageStatistic();
      StorageStatisticDto dto = new StorageStatisticDto();
      repositoryList.forEach(br -> {
        dto.setAllocated(dto.getAllocated().add(BigInteger.valueOf(br.getAllocated())));
        dto.setConsumed(dto.getConsumed().add(BigInteger.valueOf(br.getConsumed())));
        dto.setCapacity(dto.getCapacity().add(BigInteger.valueOf(br.getCapacity())));
        // Free space is added only for repositories that report a capacity, while allocated,
        // consumed and capacity are added for all of them.
        if (br.hasCapacity()) {
          dto.setFreeSpace(dto.getFreeSpace().add(BigInteger.valueOf(br.getFreeSpace())));
        }
      });
      return new GetStorageStatisticResponse(dto);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Sorts non-federated-member repositories into exactly one bucket by the first check that
   * matches: detached, inaccessible, low free space, maintenance, otherwise good. Example: a
   * detached repository that is also inaccessible counts only as detached. The total is the size
   * of the whole list.
   */
  public GetRepositoryStatusStatisticResponse getRepositoryStatus() throws RepositoryServiceException {
    try {
      List<BackupRepository> list = getAvailableRepositories(GetAvailableRepositoriesRequest.SKIP_FEDERATED);
      RepositoryStatusDto dto = new RepositoryStatusDto();
      if (!CollectionUtils.isNullOrEmpty(list)) {
        // The threshold is read once per call from settings, in bytes, and compared through
        // `isFreeLowerAbs`.
        Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
        for (BackupRepository repo : list) {
          if (!repo.getStateInfo().getAttached()) {
            dto.setDetachedCount(dto.getDetachedCount() + 1);
            continue;
          }
          if (!repo.isAccessible()) {
            dto.setInaccessibleCount(dto.getInaccessibleCount() + 1);
            continue;
          }
          if (repo.getStats().isFreeLowerAbs(minFreeSpaceByte)){
            dto.setLowerCapacityCount(dto.getLowerCapacityCount()+1);
            continue;
          }
          if (isRepoInMaintenanceState(repo)) {
            dto.setMaintenanceCount(dto.getMaintenanceCount() + 1);
            continue;
          }
          dto.setGoodCount(dto.getGoodCount() + 1);
        }
      }
      return new GetRepositoryStatusStatisticResponse(list.size(), dto);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
  public List<BackupRepository> getByBlobContainers(List<AzureBlobContainer> azureBlobContainers) throws RepositoryServiceException {
    try {
      return gr.getMultipleByAttribute(BackupRepository.class, Restriction.useDisjunction(),
          "container", azureBlobContainers, "containerDesired", azureBlobContainers);
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Keeps repositories that are accessible, attached, created, not in maintenance and not
   * federated members, in name order, so no size is counted twice through a federation.
   */
  public List<BackupRepository> getBackupRepositoryListForStorageStatistic() {
    return gr.getAllSortedByName(BackupRepository.class).stream()
        .filter(rp -> rp.isAccessible() && rp.getStateInfo().getAttached() && !rp.isNew() && !isRepoInMaintenanceState(rp) && !rp.isFederatedRepositoryMember())
        .collect(Collectors.toList());
  }

  /**
   * Follows savepoint to backup object to repository. When that repository is federated, the
   * member stored as the savepoint's actual repository is returned instead.
   */
  public BackupRepository getBackupRepositoryBySavepoint(Long spId) throws RepositoryServiceException {
    try {
      Savepoint sp = savepointService.getById(spId);
      Long boId = sp.getBackupObjectSavepointId();
      BackupObject backupObject = backupObjectService.getBoById(boId);
      BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
      return backupRepository.isFederatedRepository() ? gr.get(BackupRepository.class, sp.getActualRepositoryId()) : backupRepository;
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  private boolean isRepoInMaintenanceState(BackupRepository br) {
    // true when a maintenance operation runs and the repository is in a maintenance status
    Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
    if (operation != null) {
      STATUS status = br.getStateInfo().getStatus();
      // A running operation alone is not enough: it must be a maintenance operation, and the
      // repository status must be one of the four maintenance statuses.
      if (operation instanceof MaintenanceOperation
          && (STATUS.SELF_HEALING.equals(status)
          || STATUS.SPACE_RECLAIM.equals(status)
          || STATUS.VERIFY_BACKUPS.equals(status)
          || STATUS.REPAIRING.equals(status))
      ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Derives the federation's state from its members. The loop stops at the first member that is
   * attached and accessible. `INACCESSIBLE` results only when members exist, none is usable and
   * not all are detached; otherwise the state is OK. Example: one detached and two inaccessible
   * attached members give `INACCESSIBLE` and attached true; all detached gives OK and attached
   * false; no members gives OK and attached true.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public void updateFederatedRepositoryState(BackupRepository federatedRepository)
      throws BackupServiceException, RepositoryServiceException, BackupObjectServiceException {
    List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(federatedRepository);
    int totalRepoDetached = 0;
    boolean hasAccessible = false;
    boolean hasMember = false;
    for (BackupRepository repositoryMember : repositoryMembers) {
      boolean isAttached = repositoryMember.getStateInfo().getAttached();
      boolean isAccessible = repositoryMember.isAccessible();
      hasMember = true;

      if (isAttached && isAccessible) {
        hasAccessible = true;
        break;
      }

      if (!isAttached) {
        totalRepoDetached++;
      }
    }

    // After an early break the detached count is below the member count, so `allDetached` is true
    // only when the loop ran over every member and each was detached.
    boolean allDetached = hasMember && (totalRepoDetached == repositoryMembers.size());
    if (!hasAccessible && hasMember && !allDetached) {
      // `updateRepositoryState` commits in its own write unit, so the repository is reattached
      // afterwards before the attached flag is saved in this transaction.
      updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository, STATE.INACCESSIBLE));
    } else {
      updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository, STATE.OK));
    }

    federatedRepository = gr.reattach(federatedRepository);
    federatedRepository.getStateInfo().setAttached(!allDetached);
    gr.save(federatedRepository);
    // Statistics and backup object state are refreshed after the federation's own state, in that
    // order.
    updateFederatedRepositoryStats(federatedRepository);
    backupObjectService.updateFederatedBackupObjectState(federatedRepository);
  }

  /**
   * Rebuilds the federation's statistics from its members. A non-federated repository raises
   * `IllegalArgumentException`, which is logged and wrapped. Sizes are summed as longs, object
   * lock holds only if every member supports it (true with no members), and each member's backup
   * count is recomputed.
   */
  @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
  public void updateFederatedRepositoryStats(BackupRepository br) throws RepositoryServiceException {
    try {
      if (!br.isFederatedRepository()) {
        throw new IllegalArgumentException();
      }

      br = gr.reattach(br);
      List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
      long totalBackup = backupObjectService.getCountByRepository(br);
      BackupRepositoryStats stats = br.getStats();
      // New stats start with compression and deduplication ratios of 0, since member ratios are
      // not combined here.
      if (stats == null) {
        stats = new BackupRepositoryStats();
        stats.setCompressionRatio(0).setDeduplicationRatio(0);
        br.setStats(stats);
      }

      long allocated = 0, capacity = 0, consumed = 0, freeSpace = 0;
      boolean objectLockSupported = true;
      for (BackupRepository frm : repositoryMembers) {
        BackupRepositoryStats memberStats = frm.getStats();
        // Every member must already have stats, because they are dereferenced without a null
        // check.
        allocated += memberStats.getAllocated();
        capacity += memberStats.getCapacity();
        consumed += memberStats.getConsumed();
        freeSpace += memberStats.getFreeSpace();

        if (objectLockSupported && !frm.getStats().getObjectLockSupported()) {
          objectLockSupported = false;
        }

        // When the federation holds no backups, each member count is set to 0 without running the
        // per-member count query.
        long totalBackupMember = totalBackup == 0 ? 0L : backupObjectService.getCountByFederatedRepositoryMember(br, frm);
        memberStats.setBackupCount(totalBackupMember);
        gr.save(memberStats);
      }
      stats.setAllocated(allocated);
      stats.setCapacity(capacity);
      stats.setConsumed(consumed);
      stats.setFreeSpace(freeSpace);
      stats.setBackupCount(totalBackup);
      stats.setObjectLockSupported(objectLockSupported);

      gr.save(br.getStats());
    } catch (Throwable t) {
      alerter.error(t);
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Read-only lookup of the repository that really holds the data. For a federated repository, the
   * member id comes from the given savepoint, or from the backup object's last savepoint when no
   * id is available. Errors are wrapped in `BackupObjectServiceException`.
   */
  public BackupRepository getActualBackupRepository(final BackupObject backupObject, final Savepoint savepoint) throws BackupObjectServiceException {
    try {
      return this.gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() throws Exception {
          BackupObject localBackupObject = gr.reattach(backupObject);
          BackupRepository backupRepository = localBackupObject.getRepository();

          if (backupRepository.isFederatedRepository()) {
            Long repositoryId = savepoint == null ? null : savepoint.getActualRepositoryId();
            if (repositoryId == null) {
              repositoryId = localBackupObject.getLastSavepoint().getActualRepositoryId();
            }
            backupRepository = gr.get(BackupRepository.class, repositoryId);
          }

          // The result is reattached inside the read unit for both the federated and the plain
          // case.
          return (T) gr.reattach(backupRepository);
        }
      });
    } catch (Throwable t) {
      throw new BackupObjectServiceException(t);
    }
  }

  public BackupRepository getActualBackupRepository(BackupObject backupObject, String savepointVid) throws BackupObjectServiceException {
    try {
      Savepoint savepoint = null;
      if (savepointVid != null) {
        // The savepoint id is the second element of the pair parsed from the vid; a null vid leads
        // to the last-savepoint fallback.
        Pair<String, Long> spInfo = fromVid(savepointVid);
        savepoint = gr.get(Savepoint.class, spInfo.getTwo());
      }

      return getActualBackupRepository(backupObject, savepoint);
    } catch (Throwable t) {
      throw new BackupObjectServiceException(t);
    }
  }

  public List<BackupRepository> getAllFederatedRepositoryMember(BackupRepository federatedRepository) throws RepositoryServiceException {
    try {
      // Members are returned in ascending id order, so repeated calls give a stable order.
      return gr.getMultipleByAttribute(BackupRepository.class, Restriction.asc("id"), "federatedRepositoryId", federatedRepository.getId());
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  @Transactional(readOnly = true)
  public boolean isIncrementalWithFullBackup(Long backupRepositoryId) throws RepositoryServiceException {
    try {
      // Reads only the storage type through the DAO; a null or any other type gives false.
      BackupRepository.DATA_STORAGE_TYPE type = backupRepositoryDao.getBackupRepositoryDataStorageType(backupRepositoryId);
      return type == BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }

  /**
   * Compares each of the four S3 settings with `Objects.equals` and saves only when one of them
   * differs. A null in the request counts as a value, so it clears a stored setting rather than
   * leaving it unchanged.
   */
  public void updateRepositoryAttributes(final UpdateRepositoryAttributeRequest request) throws RepositoryServiceException {
    try {
      this.gr.writeInNew(
          () -> {
            boolean hasChanges = false;
            BackupRepository br = this.gr.reattach(request.getBackupRepository());

            Integer s3UploadChunkSize = request.getS3UploadChunkSizeInMb();
            Integer s3DownloadChunkSize = request.getS3DownloadChunkSizeInKb();
            Integer s3MinRetryDelay = request.getS3MinRetryDelayInSecond();
            Boolean s3UseCaCertificate = request.getS3UseCaCertificate();

            if (!Objects.equals(s3UploadChunkSize, br.getS3UploadChunkSizeInMb())) {
              br.setS3UploadChunkSizeInMb(s3UploadChunkSize);
              hasChanges = true;
            }

            if (!Objects.equals(s3DownloadChunkSize, br.getS3DownloadChunkSizeInKb())) {
              br.setS3DownloadChunkSizeInKb(s3DownloadChunkSize);
              hasChanges = true;
            }

            if (!Objects.equals(s3MinRetryDelay, br.getS3MinRetryDelayInSecond())) {
              br.setS3MinRetryDelayInSecond(s3MinRetryDelay);
              hasChanges = true;
            }

            if (!Objects.equals(s3UseCaCertificate, br.getS3UseCaCertificate())) {
              br.setS3UseCaCertificate(s3UseCaCertificate);
              hasChanges = true;
            }

            if (hasChanges) {
              this.gr.saveAndFlush(br);
            }
          });
    } catch (Throwable t) {
      throw new RepositoryServiceException(t);
    }
  }
}
