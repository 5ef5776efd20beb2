/*
 * Removes backup repositories from inventory and checks beforehand whether a removal is allowed.
 * canRemove gathers blocking jobs, dependent tenants or tenant drafts, and lock states into an
 * OperationCheckResponse without taking any lock. run takes an exclusive lock, repeats the
 * blocking-job check, and then picks one of three paths: a federated repository, a federation
 * member, or a standalone repository. The standalone path deletes inventory records in one write,
 * may destroy storage, raises events, and in a secondary tenant clears the master tenant's
 * reference. The federation paths reset members and start full rediscoveries; getDependentJobs
 * serves both the check and the run.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRemoveFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryRemovedEvent;
import com.company.product.services.backup.core.event.FederatedRepositoryRemovedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean that inherits gr, alerter, lockService, backupService, backupObjectService and the
 * other collaborators used below from its discovery-operation base class.
 */
@Component("RemoveRepositoryOperation")
public class RemoveRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

  @Autowired private SelfBackupService selfBackupService;
  @Autowired private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;
  @Autowired private MultitenancyFencingService multitenancyFencingService;
  /**
   * Used only to put the logged-in user's name into the FederatedRepositoryRemovedEvent.
   */
  @Autowired protected AuthenticationInfoService authenticationInfoService;

  /**
   * The returned response is allowed only when no item blocks and the lock checks passed; any
   * throwable, including one from the tenant lookup, is wrapped in a BackupServiceException.
   */
  public OperationCheckResponse canRemove(final BackupRepository br) throws BackupServiceException {
    try {
      // A set, so a tenant added by more than one branch is listed once.
      Set<Identifiable> blockingItems = new HashSet<>(10);

      GetDependentJobsResponse response = getDependentJobs(br);
      blockingItems.addAll(response.getBlockingJobs());

      // Only the assigned-repository branch below changes this flag, so on the master tenant in
      // multitenancy mode lock state is never consulted.
      boolean canProceed = true;
      // in mt-mode on the master organization check whether some tenant depends on this repository
      if (MultitenancyInfoService.isMultitenancyModeEnabled()
          && MultitenancyInfoService.isMasterTenant()) {
        // For a federation with no tenant of its own, this may return the tenant of one of its
        // members.
        Tenant tenant = getDependantTenant(br);

        if (tenant != null) {
          // Reattached so the tenant's state info can be read in the current session.
          Tenant finalTenant = gr.reattach(tenant);
          // if we are removing master member of federated then go to tenant and check if there is
          // any jobs active for tenant member of federation
          if (finalTenant.getStateInfo() != null
              && finalTenant.getStateInfo().getEnabled()
              && br.isFederatedRepositoryMember()) {
            // Runs as system under the tenant's uuid so the tenant's own copy of this member,
            // found by a masterTenantVid equal to this repository's vid, can be checked for jobs;
            // when it has blocking jobs the tenant, not the jobs, is listed as the blocker.
            try {
              new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                  gr.readInNew(
                      () -> {
                        BackupRepository localTenantBr =
                            gr.getSingleByAttribute(
                                BackupRepository.class,
                                null,
                                "masterTenantVid",
                                InventoryTypeService.toVid(br));

                        GetDependentJobsResponse response = getDependentJobs(localTenantBr);
                        if (!response.getBlockingJobs().isEmpty()) {
                          blockingItems.add(finalTenant);
                        }
                      });
                }
              }.runAsSystem(finalTenant.getUuid());
            } catch (Throwable t) {
              // Any failure in the tenant-side check counts as blocking, so an error never lets
              // the removal through.
              alerter.error(t);
              blockingItems.add(tenant);
            }
          } else { // if not then just block this removing
            // A disabled tenant, a tenant without state info, or a repository that is not a
            // federation member: the assigned tenant blocks removal outright.
            blockingItems.add(tenant);
          }
        } else {
          // With no tenant assigned, a tenant draft that depends on the repository also blocks.
          TenantDraft tenantDraft = multitenancyFencingService.getDependantTenantDraft(br);
          if (tenantDraft != null) {
            blockingItems.add(tenantDraft);
          }
        }
      } else if (MultiTenantUtils.isAssignedRepository(br)) {
        // Assigned repository outside the master tenant: removal depends on locks rather than on
        // tenants.
        List<TransporterHost> transporterHosts = new ArrayList<>();

        // For a federation, the desired transporter host of every member is checked, not the
        // federation's own.
        if (br.isFederatedRepository()) {
          List<BackupRepository> repositories = backupService.getAllFederatedRepositoryMember(br);
          for (BackupRepository repository : repositories) {
            transporterHosts.add(repository.getTransporterHostDesired());
          }
        } else {
          transporterHosts.add(br.getTransporterHostDesired());
        }

        for (TransporterHost transporterHost : transporterHosts) {
          LockedStatus transporterLockedStatus = lockService.getLockedStatus(transporterHost);
          // The first host with an exclusive lock stops the loop with canProceed false; e.g. hosts
          // A unlocked and B exclusively locked end with false at B.
          canProceed = !transporterLockedStatus.isExclusive();

          if (!canProceed) {
            break;
          }
        }

        if (canProceed) {
          // Checked only when every host was free; the repository itself must hold neither an
          // exclusive nor a shared lock.
          LockedStatus lockedStatus = lockService.getLockedStatus(br);
          canProceed = !lockedStatus.isExclusive() && !lockedStatus.isShared();
        }
      }
      return new OperationCheckResponse(
          new ArrayList<>(blockingItems), null, blockingItems.isEmpty() && canProceed);
    } catch (Throwable t) {
      throw new BackupServiceException(t);
    }
  }

  public void run(RemoveBackupRepositoryRequest request) throws BackupServiceException {
    // Stays null when lockExclusively throws, which the skip test in the catch relies on.
    LockContainer lock = null;
    BackupRepository br = gr.reattach(request.getBackupRepository());
    boolean silent = request.isSilent();

    try {
      lock =
          lockExclusively(
              br,
              toLockOwner(Lang.get("services.backup.repo.lock.br.remove")),
              LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY);
      // Reattached again after the lock is held, so the checks below read current state.
      br = gr.reattach(br);

      // Repeated under the lock because canRemove ran without one and jobs may have started since.
      GetDependentJobsResponse response = getDependentJobs(br);

      // The error is logged and thrown here, then caught below, which also raises the failure
      // alarm.
      if (!response.getBlockingJobs().isEmpty()) {
        String reason =
            Lang.get("services.backup.fbr.remove.failed", response.getBlockingVidList());
        alerter.l7error(Options.prefixedBy(br), reason);
        throw new BackupServiceException(reason);
      }

      // Order matters: a federation is tested before federation membership, and anything else is a
      // standalone repository.
      if (br.isFederatedRepository()) {
        doRemoveFederatedRepository(br, silent, request.isAsync());
      } else if (br.isFederatedRepositoryMember()) {
        doRemoveFederatedRepositoryMember(br, silent, request.isAsync());
      } else {
        // Only this path honours isDestroy; the federation paths never destroy storage.
        doRemoveRepository(br, request.isDestroy(), silent);
      }
    } catch (Throwable t) {
      // When the lock was not obtained and the request allows it, the run ends quietly with no
      // alarm and no exception; the finally block still runs.
      if ((lock == null || lock.notGranted())
          && (t instanceof LockServiceException)
          && request.isSkipOnLockFail()) {
        return;
      }
      // The alarm is transient when the request is silent; every other failure is rethrown
      // wrapped.
      alerter.alarmWarning(
          EventConstants.SOURCE.BACKUP, new BackupRepositoryRemoveFailedAlarm(br, Utils.getDescription(t)).setTransient(silent));

      throw new BackupServiceException(t);
    } finally {
      // In finally, so the lock variable is handed to unlock on success, failure and the quiet
      // skip alike.
      lockService.unlock(lock);
    }
  }

  /**
   * Safely removes the reference of any registered {@link BackupObject}s (and their{@link
   * Savepoint}s) for this {@link BackupRepository}. If {@code deletePhysical} is {@code true} then
   * destroy a {@link BackupRepository} physically otherwise just detach.
   *
   * @param deletePhysical {@code true} if physical destruction should be attempted
   * @throws Exception in case any error
   */
  private void doRemoveRepository(BackupRepository br, boolean deletePhysical, final boolean silent)
      throws Exception {
    // Built up front, before the write below removes the repository record; stays null when no
    // physical destruction is requested.
    final PluginBackupRepository pbr;
    DeleteRepositoryVolumesRequest deleteVolumesRequest = null;
    if (deletePhysical) {
      pbr = toPluginType(br, false);
      // The volume-deletion request is prepared only for AMAZON_EBS repositories, also before the
      // record is removed.
      if (br.getType() == BackupRepository.TYPE.AMAZON_EBS) {
        deleteVolumesRequest = constructDeleteVolumesRequest(br);
      }
    } else {
      pbr = null;
    }

    // clear any alarm first
    alerter.clearAlarmsForItem(br);

    // try detach
    final boolean doDetach = !deletePhysical && br.getStateInfo().getAttached();

    // Stays false when no detach is tried, so doDetach == wasDetached holds for that case in the
    // event severity below.
    boolean wasDetached = false;
    if (doDetach) {
      // Detach is tried only when not destroying and the state info says attached; any result
      // other than OK leaves wasDetached false.
      RepositoryCallResponse detachResponse = backupDiscoveryService.detach(br);
      wasDetached = detachResponse.getResult() == REPOSITORY_RESULT.OK;
    }

    // get and remove the backup objects first
    BackupRepository finalBr = br;
    // One-element arrays let the lambda hand back its results, since captured locals must be
    // effectively final.
    final List<BackupObject>[] deletedBackupObjectList = new ArrayList[1];
    final List<Long>[] deletedSavepointIdList = new List[1];
    // All inventory removals share one write: self-backup mappings, maintenance executions, then
    // backup objects, then the repository record itself.
    gr.write(
        () -> {
          // first kill Self Backup Mappings
          selfBackupService.removeMapping(finalBr);
          // remove maintenance executions of the deleted repository
          repositoryMaintenanceExecutionService.removeByRepository(finalBr);

          // capture deleted backup objects
          deletedSavepointIdList[0] = backupObjectService.getSavepointIds(finalBr);
          // Savepoint ids were read on the previous line, before this call removes the backup
          // objects they belong to.
          deletedBackupObjectList[0] = backupObjectService.removeBy(finalBr);
          repositoryService.remove(finalBr);
        });

    // The bulk-removed event is raised only when at least one backup object was removed.
    if (!deletedBackupObjectList[0].isEmpty()) {
      alerter.eventInfo(
          EventConstants.SOURCE.BACKUP,
          new BackupObjectBulkRemovedEvent(
              deletedBackupObjectList[0], deletedSavepointIdList[0], true));
    }

    // no physical destruction for a repository assigned to a secondary organization in MT mode
    boolean wasDestroyed = false;
    // Physical destruction is skipped only for an assigned repository in a secondary tenant in
    // multitenancy mode; the inventory record is already gone in every case.
    if (deletePhysical
        && (!MultitenancyInfoService.isMultitenancyModeEnabled()
            || MultitenancyInfoService.isMasterTenant()
            || !MultiTenantUtils.isAssignedRepository(br))) {
      // A destruction failure is logged, not rethrown, so the removal still completes and the
      // event below becomes a warning.
      try {
        RepositoryCallResponse response =
            backupDiscoveryService.destroyBackupRepository(pbr);
        wasDestroyed = response.getResult() == REPOSITORY_RESULT.OK;

        // Runs after the destroy call even when it returned a result other than OK, but is skipped
        // when that call threw.
        if (br.getType() == BackupRepository.TYPE.AMAZON_EBS) {
          volumeManagerService.deleteRepositoryVolumes(deleteVolumesRequest);
        }
      } catch (Throwable t) {
        alerter.l7info(
            Options.prefixedBy(br),
            "services.backup.repo.remove.physical.failed", Utils.getDescription(t));
        alerter.error(t);
      }
    }

    // INFO only when each outcome matches its intent; e.g. deletePhysical true with wasDestroyed
    // false gives WARNING, while a requested detach that returned OK gives INFO.
    alerter.event(
        deletePhysical == wasDestroyed && doDetach == wasDetached
            ? PlatformEventConstants.SEVERITY.INFO
            : PlatformEventConstants.SEVERITY.WARNING,
        EventConstants.SOURCE.BACKUP,
        new BackupRepositoryRemovedEvent(
                br.getId(), br.getUuid(), br.getName(), deletePhysical, wasDestroyed, doDetach, wasDetached)
            .setTransient(silent));

    // MT mode and we are removing assigned member
    if (MultitenancyInfoService.isMultitenancyModeEnabled()
        && !MultitenancyInfoService.isMasterTenant()
        && MultiTenantUtils.isAssignedRepository(br)) {
      // Read here, before the closure switches identity, so the log names the tenant doing the
      // removal.
      final String localTenantVid = MultitenancyInfoService.getTenantIdentifier();
      // Runs as system to load the master tenant's repository by the id taken from masterTenantVid
      // and clear its tenant, so getDependantTenant on the master side no longer returns this
      // tenant through that repository.
      new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          gr.writeInNew(new ExecuteClosure() {
            @Override
            public void execute() {
              BackupRepository masterTenantBr =
                  gr.get(BackupRepository.class, InventoryTypeService.getIdFromVid(br.getMasterTenantVid()));
              masterTenantBr.setTenant(null);
              gr.save(masterTenantBr);

              alerter.l7info(
                  "services.mt.removed.repo.reference",
                  masterTenantBr.getName(),
                  InventoryTypeService.toVid(masterTenantBr),
                  localTenantVid);
            }
          });

          // The closure's return value is not used.
          return null;
        }
      }.runAsSystem("0");
    }
  }

  /**
   * Remove federated repository, clean backup objects and refresh repository members
   *
   * @param br - federated repository for removing
   * @throws Exception
   */
  private void doRemoveFederatedRepository(
      BackupRepository br, final boolean silent, final boolean isAsync) throws Exception {
    alerter.l7error(Options.prefixedBy(br), "services.backup.fbr.removing", br.getName());

    // clear any alarm first
    alerter.clearAlarmsForItem(br);

    // Members are fetched before the write and then reset inside it.
    List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);
    final List<BackupObject>[] deletedBackupObjectList = new ArrayList[1];
    final List<Long>[] deletedSavepointIdList = new List[1];

    BackupRepository finalBr = br;
    List<BackupRepository> refreshRepositories = new ArrayList<>();
    List<BackupRepository> dependenceRepositories = new ArrayList<>();
    // One write removes the federation's backup objects, resets every member, then removes
    // maintenance executions and the federation record.
    gr.write(
        () -> {
          deletedSavepointIdList[0] = backupObjectService.getSavepointIds(finalBr);
          deletedBackupObjectList[0] = backupObjectService.removeBy(finalBr);
          for (BackupRepository member : repositoryMembers) {
            alerter.l7info(
                Options.prefixedBy(finalBr), "services.backup.fbr.remove.member", member.getName(), finalBr.getName());
            member.resetFederatedRepositoryMemberState();
            gr.save(member);

            // Members whose masterTenantVid is set, while the federation's is set too, are removed
            // from inventory after the write; all other members are rediscovered as standalone
            // repositories.
            if (member.getMasterTenantVid() != null && finalBr.getMasterTenantVid() != null) {
              dependenceRepositories.add(member);
            } else {
              refreshRepositories.add(member);
            }
          }

          repositoryMaintenanceExecutionService.removeByRepository(finalBr);
          repositoryService.remove(finalBr);
        });

    if (!deletedBackupObjectList[0].isEmpty()) {
      alerter.eventInfo(
          EventConstants.SOURCE.BACKUP,
          new BackupObjectBulkRemovedEvent(
              deletedBackupObjectList[0], deletedSavepointIdList[0], true));
    }

    // Always INFO, since no detach or destruction is attempted for a federation.
    alerter.event(
        PlatformEventConstants.SEVERITY.INFO,
        EventConstants.SOURCE.BACKUP,
        new FederatedRepositoryRemovedEvent(br.getId(), br.getName(), authenticationInfoService.getLoggedUserInfoCurrent().getName())
            .setTransient(silent));

    // MT mode and we are removing assigned member
    if (MultitenancyInfoService.isMultitenancyModeEnabled()
        && !MultitenancyInfoService.isMasterTenant()
        && MultiTenantUtils.isAssignedRepository(br)) {
      final String localTenantVid = MultitenancyInfoService.getTenantIdentifier();
      new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          gr.write(new ExecuteClosure() {
            @Override
            public void execute() {
              BackupRepository masterTenantBr =
                  gr.get(BackupRepository.class, InventoryTypeService.getIdFromVid(br.getMasterTenantVid()));
              masterTenantBr.setTenant(null);
              gr.save(masterTenantBr);

              alerter.l7info(
                  "services.mt.removed.repo.reference",
                  masterTenantBr.getName(),
                  InventoryTypeService.toVid(masterTenantBr),
                  localTenantVid);
            }
          });

          return null;
        }
      }.runAsSystem("0");
    }

    // Dependent members are removed without physical destruction, only after the federation itself
    // is gone.
    for (BackupRepository repository : dependenceRepositories) {
      doRemoveRepository(repository, false, silent);
    }

    // Refresh failures are logged inside refreshRepository and do not stop the loop.
    for (BackupRepository repository : refreshRepositories) {
      refreshRepository(repository, isAsync);
    }
  }

  /**
   * Remove member from federation - refresh federated repository and repository member
   * @param br - federated repository member  for removing
   * @param isAsync - need to run discovery in async mode
   * @throws Exception
   */
  private void doRemoveFederatedRepositoryMember(
      BackupRepository br, final boolean silent, final boolean isAsync) throws Exception {
    alerter.l7error(Options.prefixedBy(br), "services.backup.fbr.removing", br.getName());

    BackupRepository finalBr = br;
    // Loaded before the write so it can be passed into the closure and refreshed at the end.
    BackupRepository federatedRepository =
        gr.get(BackupRepository.class, finalBr.getFederatedRepositoryId());

    // True only for the master tenant in multitenancy mode removing a member that has a tenant.
    final boolean isRemoveMemberAssignedToTenant =
        MultitenancyInfoService.isMultitenancyModeEnabled()
            && MultitenancyInfoService.isMasterTenant()
            && br.getTenant() != null;

    // One write moves backup objects, resets the member and saves it; the saved member then
    // replaces br for the event and the steps after it.
    br = gr.writeAndReturn( new ExecuteAndReturnClosure() {
      @Override
      public <T> T execute() throws Exception
      {
        BackupRepository localBr = gr.reattach(finalBr);

        // Backup objects of the federation that relate to this member are turned into objects of
        // the member as a standalone repository.
        backupObjectService
            .updateBackupObjectsOfFederatedRepositoryMemberToStandaloneRepo(
                federatedRepository, localBr);

        alerter.l7info(Options.prefixedBy(localBr),
            "services.backup.fbr.remove.member", localBr.getName(), federatedRepository.getName());
        localBr.resetFederatedRepositoryMemberState();

        // Recurses into the tenant's copy of this member, found by a masterTenantVid equal to its
        // vid; inside the tenant the master-tenant test is false, so the recursion goes only one
        // level deep.
        if (isRemoveMemberAssignedToTenant) {
          new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception
            {
              gr.writeInNew(new ExecuteClosure() {
                @Override
                public void execute() throws Exception
                {
                  BackupRepository tenantRepositoryMember = gr.getSingleByAttribute(
                      BackupRepository.class, null, "masterTenantVid",
                     InventoryTypeService.toVid(finalBr));
                  doRemoveFederatedRepositoryMember(tenantRepositoryMember, false, silent);
                }
              });

              return null;
            }
          }.runAsSystem(localBr.getTenant().getUuid());
        }

        // State info is saved before the repository itself.
        gr.save(localBr.getStateInfo());
        localBr = gr.save(localBr);
        return (T) localBr;
      }
    });

    // All four flags are false because a member leaving a federation is neither destroyed nor
    // detached.
    alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.BACKUP,
        new BackupRepositoryRemovedEvent(br.getId(), br.getUuid(), br.getName(), false,
            false, false, false).setTransient(silent));

    // In a secondary tenant an assigned member is removed from inventory entirely; elsewhere it is
    // rediscovered as a standalone repository.
    if (MultitenancyInfoService.isMultitenancyModeEnabled()
        && !MultitenancyInfoService.isMasterTenant()
        && MultiTenantUtils.isAssignedRepository(br)) {
      doRemoveRepository(br, false, silent);
    } else {
      refreshRepository(br, isAsync);
    }

    // The federation is refreshed in either case, after the member has been handled.
    refreshRepository(federatedRepository, isAsync);
  }

  /**
   * Run a full discovery for backupRepository to refresh it
   * @param backupRepository - repository for discovery
   * @param isAsync - need to run discovery in async mode
   */
  private void refreshRepository(BackupRepository backupRepository, boolean isAsync) {
    // Requests a full discovery with a full fallback, skipped when the repository is locked; any
    // failure is only logged, so a refresh never fails the removal.
    try {
      DiscoverBackupRepositoryRequest discoveryRequest =
          new DiscoverBackupRepositoryRequest()
              .setBr(backupRepository)
              .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
              .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL);
      discoveryRequest.setAsync(isAsync).setSkipOnLockFail(true)
          .setInitiator(AbstractRequest.INITIATOR.USER);
      backupService.discover(discoveryRequest);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Get jobs which block removing the repository
   * @param br - remove target repository
   * @return a response indicating if the user may remove the backup repository
   * @throws Exception - in case of errors
   */
  private GetDependentJobsResponse getDependentJobs(BackupRepository br) throws Exception {
    // first: check if we can delete this
    List<String> dependingVidList = new ArrayList<>();
    // The repository's own vid is always checked for dependent jobs.
    dependingVidList.add(InventoryTypeService.toVid(br));

    // for a federated repository member also add the backup objects that have non-redundant savepoints in this member
    if (br.isFederatedRepositoryMember()) {
      // Only for a member: backup objects of its federation that relate to this member are
      // examined one by one.
      List<BackupObject> backupObjects =
          backupObjectService.getBackupObjectRelatedToRepositoryMember(
              gr.get(BackupRepository.class, br.getFederatedRepositoryId()), br);

      for (final BackupObject backupObject : backupObjects) {

          // Each object is reattached inside a read closure before its savepoints are walked.
          List<Savepoint> savepointList =
              gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override public <T> T execute() throws Exception {
                  BackupObject localBo = gr.reattach(backupObject);
                  // Keeps savepoints stored in this member that are not federated-redundant; one
                  // such savepoint is enough to add the object's vid, since its data would be lost
                  // with the member.
                  List<Savepoint> savepointList =
                      localBo.getSavepoints().stream().filter(sp -> sp.getActualRepositoryId().equals(br.getId()) &&
                          !sp.getCheckState().isFederatedRedundantSavepoint()).collect(Collectors.toList());

                  return (T) savepointList;
                }
              });

          if (!savepointList.isEmpty()) {
            dependingVidList.add(InventoryTypeService.toVid(backupObject));
          }
      }
  }

   // Jobs depending on any vid in the list are looked up with the ALL filter.
   return jobService.getDependentJobs(
       GetDependentJobsRequest.create(dependingVidList, Job.FILTER_TYPE.ALL));
  }

  /**
   * Get tenant which is using br, in case if br is federation then we try detect dependant tenant by
   * trying to get it from one of repository members
   *
   * @param br - the backup repository
   * @return - the tenant that is using br
   */
  private Tenant getDependantTenant(BackupRepository br) {
    // A tenant assigned directly to the repository wins; members are consulted only for a
    // federation without one.
    Tenant tenant = br.getTenant();

    /**
     * in case there is no tenant assigned and we check federated repository then go to repository
     * members for getting tenant grant
     */
    if (tenant == null && br.isFederatedRepository()) {
      try {
        List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(br);

        // The first member with a tenant ends the search; a federation whose members have none
        // gives null.
        for (BackupRepository member : repositoryMembers) {
          tenant = member.getTenant();
          if (tenant != null) {
            break;
          }
        }

      } catch (Throwable t) {
        // A failed member lookup is logged and whatever was found so far, possibly null, is
        // returned.
        alerter.error(t);
      }
    }

    return tenant;
  }

}
