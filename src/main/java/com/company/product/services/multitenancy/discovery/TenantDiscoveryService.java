/*
 * Creates, fills and tears down a tenant's data. createEmptyTenant prepares either a folder under
 * userdata/tenants or an empty external database, depending on the tenant's database
 * configuration. discover creates the database for a new local tenant when needed, then runs the
 * inventory, transporter, repository, inventory-update and user steps in that order, each gated by
 * a permission. It records failures in flags rather than stopping, and finally applies the desired
 * license allocation. remove detaches users and references held by beans that initialize collects,
 * then deletes the tenant entity, so initialize must run before remove.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.event.TenantRepoAssignedFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantUserAssignedFailedAlarm;
import com.company.product.services.multitenancy.core.integration.AssignToTenantAware;
import com.company.product.services.multitenancy.core.integration.TenantReferenceToAware;
import com.company.product.services.multitenancy.discovery.call.AssignInventoryTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoriesResponse;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoryTenantsRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransporterTenantRequest;
import com.company.product.services.multitenancy.discovery.call.AssignTransportersResponse;
import com.company.product.services.multitenancy.discovery.call.AssignUsersResponse;
import com.company.product.services.multitenancy.discovery.call.DiscoverResponse;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.security.user.core.call.CreateOrUpdateUsersRequest;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.DatabaseNotEnoughFreeSpace;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.SpringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class TenantDiscoveryService {
	/**
	 * Its single value is passed as an argument to the success log messages of discovery and
	 * removal.
	 */
	public enum TENANT_RESULT {OK}

	private @Autowired ApplicationContext applicationContext;
	private @Autowired AuthenticationService authenticationService;
	private @Autowired DatabaseManagementService databaseManagementService;
	private @Autowired LicensingService licensingService;
	private @Autowired StorageFolderService storageFolderService;

	private @Autowired TenantInventoryDiscoverService tenantInventoryDiscoverService;
	private @Autowired TenantTransporterDiscoverService tenantTransporterDiscoverService;
	private @Autowired TenantRepositoryDiscoverService tenantRepositoryDiscoverService;

	/**
	 * Filled by initialize and walked by remove so each bean can drop its reference to the tenant;
	 * it is null until initialize has run.
	 */
	private Collection<AssignToTenantAware> assignToTenantAwareBeans;
	/**
	 * Filled by initialize and walked by removePhysically before the tenant entity itself is
	 * deleted.
	 */
	private Collection<TenantReferenceToAware> tenantReferenceToAwareBeans;

	@Autowired
	UsersService usersService;
	@Autowired
	private ExternalDatabaseService externalDatabaseService;
	@Autowired
	private LockService lockService;
	@Autowired
	private GenericResolver gr;
	@Autowired
	@Qualifier("AlerterMt")
	private Alerter alerter;

	@PostInitialize
	public void initialize(){
		// Both collections are looked up once here and reused by every later remove call.
		assignToTenantAwareBeans = SpringUtils.getBeansOfType(applicationContext, AssignToTenantAware.class);
		tenantReferenceToAwareBeans = SpringUtils.getBeansOfType(applicationContext, TenantReferenceToAware.class);
	}

	/**
	 * Embedded configurations get a folder at userdata/tenants/<uuid>, relative to the working
	 * directory; other configurations get an empty database from the external database service.
	 * Any failure, including the localized exceptions thrown inside, is caught by the outer catch
	 * and wrapped once more, so callers see the inner exception as the cause.
	 */
	public void createEmptyTenant(Tenant tenant) throws TenantDiscoveryServiceException {
		try {
			String tid = tenant.getUuid();

			DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));

			if(dc.isEmbedded()) {
				File targetFile =
						FileUtils.getFile("userdata", "tenants", tenant.getUuid());

				// Create the folder only if it does not exist yet.
				//
				if(targetFile.exists()) {
					// An existing folder counts as success, so repeating the call for an embedded
					// tenant does nothing.
					return;
				}

				// mkdirs returns false when it cannot create the directories; that is turned into
				// a localized failure.
				if(!targetFile.mkdirs()) {
					throw new TenantDiscoveryServiceException(Lang.get("services.mt.tenant.empty.create.fail"));
				}
			} else {
				try {
					externalDatabaseService.createEmptyDatabase(dc);
				} catch(ExternalDatabaseServiceException e) {
					throw new TenantDiscoveryServiceException(Lang.get("services.mt.tenant.empty.create.fail"));
				}

			}
		} catch (final Throwable t) {
			throw new TenantDiscoveryServiceException(t);
		}
	}

	/**
	 * The hypervisor types sent with the request are the keys of the inventory's node map, so the
	 * inventory must be non-null. The same request is built by updateInventories, which calls a
	 * different method of the same discover service.
	 */
	public void assignInventories(Tenant tenant, TenantInventoryDto inventory) throws TenantDiscoveryServiceException {
		try {
			AssignInventoryTenantRequest request =
					new AssignInventoryTenantRequest()
							.setHvTypes(inventory.getNodes().keySet())
							.setTenant(tenant)
							.setTenantInventory(inventory);
			tenantInventoryDiscoverService.assignInventories(request);
		} catch (final Throwable t) {
			throw new TenantDiscoveryServiceException(t);
		}
	}

	/**
	 * unassignedRepositoryIDs is passed through unchanged; discover fills it with the ids of
	 * repositories whose action is DELETE.
	 */
	public AssignTransportersResponse assignTransporters(Tenant tenant, List<TransporterHostDto> transporters, List<Long> unassignedRepositoryIDs) throws TenantDiscoveryServiceException {
		try {
			AssignTransporterTenantRequest request =
					new AssignTransporterTenantRequest()
							.setTenant(tenant)
							.setTransporters(transporters)
							.setUnassignedRepositoryIDs(unassignedRepositoryIDs);
			return tenantTransporterDiscoverService.assignTransporters(request);
		} catch (final Throwable t) {
			throw new TenantDiscoveryServiceException(t);
		}
	}

	/**
	 * isNewTenant is forwarded unchanged to the repository discover service.
	 */
	public AssignRepositoriesResponse assignRepositories(Tenant tenant, List<BackupRepositoryDto> repositories, Boolean isNewTenant) throws TenantDiscoveryServiceException {
		try {
			AssignRepositoryTenantsRequest request =
					new AssignRepositoryTenantsRequest()
							.setTenant(tenant)
							.setRepositories(repositories)
							.setNewTenant(isNewTenant);
			return tenantRepositoryDiscoverService.assignRepositories(request);

		} catch (final Throwable t) {
			throw new TenantDiscoveryServiceException(t);
		}
	}

	/**
	 * Users are created or updated through the users service under the tenant's uuid, and that
	 * service's response is returned directly as the result.
	 */
	public AssignUsersResponse assignUsers(final Tenant tenant, final List<UserDto> users) throws TenantDiscoveryServiceException {
		try {
			CreateOrUpdateUsersRequest createOrUpdateUsersRequest =  new CreateOrUpdateUsersRequest();
			createOrUpdateUsersRequest.setTenantUuid(tenant.getUuid()        )
					.setUserDtos(users);
			return usersService.createOrUpdateUsers(createOrUpdateUsersRequest);
		} catch (final Throwable t) {
			throw new TenantDiscoveryServiceException(t);
		}
	}

	/**
	 * Reports failures as result codes instead of throwing: early checks return NO_TENANT_DATA,
	 * LOW_SPACE or CANNOT_CREATE_DB, thrown step failures give ASSIGNED_ERROR, a license shortfall
	 * gives LOW_LICENSES, and anything else gives OTHER_ERROR. Progress is reported only at 0 and
	 * 100, so every early return leaves it at 0.
	 */
	public DiscoverResponse discover(DiscoverTenantRequest discoverTenantRequest, Tenant tenant, boolean isNewTenant, ProgressListener pl) throws TenantDiscoveryServiceException {
		try {
			// This lock is released only in the finally of the repository step below, which runs
			// only for local tenants when PERMISSION_MANAGE_REPOSITORIES is held.
			final LockContainer lockRepository = discoverTenantRequest.getLockRepository();
			pl.report(0);
			alerter.l7info(Options.prefixedBy(tenant), "services.mt.discovery.start");

			String tid = tenant.getUuid();

			// The master flag is computed from the tenant id, and the same computation is repeated
			// for the create-database request below.
			DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));

			// For local tenants check that database exists and it is in the proper state.
			//
			if(!tenant.isRemoteTenant() &&
			   (!dc.isDatabaseExists() || externalDatabaseService.checkEmptyDatabase(dc))
			) {
				// If database is missing AND the tenant is already created, then there is old
				// tenant whose database is missing.
				//
				if(!isNewTenant) {
					// An existing tenant without data gets this result before any assignment or
					// license change is attempted.
					return new DiscoverResponse().setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.NO_TENANT_DATA);
				}

				// Create database if and only if the tenant is new.
				//
				try {
					// The empty-check query looks for an EVENTS table in either letter case; the
					// other values are the build number and resource paths the database management
					// service uses to create and migrate the schema.
					CreateDatabaseRequest request =
								new CreateDatabaseRequest()
										.setCurrentBuild(VersionService.getProductVersion().getBuild())
										.setTid(tid)
										.setIsMaster(MultitenancyInfoService.isMasterTenant(tid))
										.setDbEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
										.setDbConfigPath("config/updater.hibernate.cfg.xml")
										.setDbChangelogSchemaPath("database-migration/db-changelog-master.xml")
										.setDbInitialSchemaPath("database-migration/db-initial-3.0.0.xml")
						;
					databaseManagementService.createDatabase(request);
				} catch(DatabaseNotEnoughFreeSpace e) {
					// The service's limit is returned as the required space, so the caller can
					// report how much is needed.
					alerter.error(e);
					return new DiscoverResponse().setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.LOW_SPACE).setRequiredSpace(e.getLimit());
				} catch(DatabaseManagementServiceException e) {
					// Any other database management failure returns its description as the reason.
					alerter.error(e);
					return new DiscoverResponse().setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.CANNOT_CREATE_DB).setReason(Utils.getDescription(e));
				}
			}

			// hasProblemWhenAssigning marks partial failures reported inside a response, and the
			// result stays OK. The four error flags mark steps that threw, and any of them turns
			// the result into ASSIGNED_ERROR.
			boolean hasProblemWhenAssigning = false;
			boolean hasErrorWhenDiscoverInventory = false;
			boolean hasErrorWhenDiscoverTransporter = false;
			boolean hasErrorWhenDiscoverRepository = false;

			// Remote tenants skip inventory, transporter and repository handling; only the user
			// step below runs for them.
			if (!tenant.isRemoteTenant()) {
				if(AuthenticationInfoService.hasPermission("PERMISSION_MANAGE_DI")) {
					try {
						assignInventories(tenant, discoverTenantRequest.getInventory());
					} catch(Throwable t) {
						alerter.error(t);
						hasErrorWhenDiscoverInventory= true;
					} finally {
						// Runs whether assignment succeeded or not: for a persisted tenant, the
						// temporary JSON inventory on its reference is cleared and the update time
						// is stamped.
						if(ValidationUtils.isValidId(tenant.getId())){
							gr.save(tenant.getTenantInventoryReference().setJsonInventoriesTemp(null).setUpdated(DatetimeUtils.getCurrentDatetime()));
						}
					}

				}
				AssignTransportersResponse tranRes = null;
				if(AuthenticationInfoService.hasPermission("PERMISSION_MANAGE_TRANSPORTERS")) {
					try {

						// Example: repositories with actions [KEEP, DELETE id 7, DELETE id 9] give
						// [7, 9]. A null repository list throws here and is counted as a
						// transporter error.
						List<Long> unassignedRepositoryIds = discoverTenantRequest.getRepositories().stream().filter(br -> BackupRepositoryDto.ACTION.DELETE == br.getAction()).map(BackupRepositoryDto::getId).collect(Collectors.toList());

						tranRes = assignTransporters(tenant, discoverTenantRequest.getTransporters(), unassignedRepositoryIds);
						// A response with errors is a partial failure; alarms are raised for
						// transporters that failed to unassign, and discovery continues.
						if (tranRes.hasError()) {
							hasProblemWhenAssigning = true;
							tenantTransporterDiscoverService.generateEventsForTransporterIssues(tranRes.getTransporterUnassignedFailed(), tenant);
						}
					} catch (Throwable t) {
						alerter.error(t);
						hasErrorWhenDiscoverTransporter = true;
					}
				}
				AssignRepositoriesResponse repoRes = null;
				if(AuthenticationInfoService.hasPermission("PERMISSION_MANAGE_REPOSITORIES")) {
					try {
						// Runs after the transporter step, so transporters have already received
						// the ids of repositories being deleted.
						repoRes = assignRepositories(tenant, discoverTenantRequest.getRepositories(), isNewTenant);
						if (repoRes.hasError()) {
							hasProblemWhenAssigning = true;
							generateEventsForRepoIssues(repoRes, tenant);
						}
					} catch (Throwable t) {
						alerter.error(t);
						hasErrorWhenDiscoverRepository = true;
					} finally {
						if(lockRepository != null) {
							// Unlocking in finally frees the repository lock whether the
							// assignment returned normally or threw.
							lockService.unlock(lockRepository);
						}
					}
				}
				if(AuthenticationInfoService.hasPermission("PERMISSION_MANAGE_DI")) {
					try {
						// This second inventory pass runs after transporters and repositories are
						// assigned; its failure sets the same flag as the first pass.
						updateInventories(tenant, discoverTenantRequest.getInventory());
					} catch(Throwable t) {
						alerter.error(t);
						hasErrorWhenDiscoverInventory = true;
					}
				}
			}
			boolean hasErrorWhenDiscoverUsers = false;
			AssignUsersResponse userRes = null;
			// Runs for remote and local tenants alike, still gated by its own permission.
			if(AuthenticationInfoService.hasPermission("PERMISSION_MANAGE_USERS")) {
				try {
					userRes = assignUsers(tenant, discoverTenantRequest.getUsers());
					if (userRes.hasError()) {
						hasProblemWhenAssigning = true;
						generateEventsForUserIssues(userRes, tenant);
					}
				} catch (Throwable t) {
					alerter.error(t);
					hasErrorWhenDiscoverUsers = true;
				}
			}


			// Every permitted step has already run by this point, even after an earlier one
			// failed; a thrown failure only skips license allocation and the success log.
			if(hasErrorWhenDiscoverInventory || hasErrorWhenDiscoverTransporter || hasErrorWhenDiscoverRepository || hasErrorWhenDiscoverUsers) {
				return new DiscoverResponse().setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.ASSIGNED_ERROR).setReason(Lang.get("notification.assigned.to.tenant.failed.reason"));
			}

			// At the end of everything apply change of licenses.
			//
			LicenseAllocationInfo licenseAllocationInfo = tenant.getLicenseAllocationInfo();
			// Only the desired values are sent, in the constructor's order, and only when the
			// allocation info reports changes; otherwise licensing is not called.
			if(licenseAllocationInfo.hasChanges()) {
				try {
					AllocationInfo allocationInfo =
							new AllocationInfo(
									licenseAllocationInfo.getAllocatedDesired(),
									licenseAllocationInfo.getAllocatedProtectedVmsDesired(),
									licenseAllocationInfo.getAllocatedEc2InstancesDesired(),
									licenseAllocationInfo.getAllocatedPhysicalServersDesired(),
									licenseAllocationInfo.getAllocatedPhysicalWorkstationsDesired(),
									licenseAllocationInfo.getAllocatedOffice365UsersDesired(),
									licenseAllocationInfo.getAllocatedOracleDatabasesDesired(),
									licenseAllocationInfo.getAllocatedTotalNasSizeDesired(),
									licenseAllocationInfo.getAllocatedForRtrDesired(),
									licenseAllocationInfo.getAllocatedProtectedVmsForRtrDesired(),
									licenseAllocationInfo.getAllocatedForMonitoringDesired()
							);

					licensingService.allocateLicenseUnits(tenant.getUuid(), allocationInfo);
				} catch(LicenseNotEnoughUnits e) {
					// Assignments made above are kept; only the license change is reported as
					// failed.
					alerter.error(e);
					return new DiscoverResponse().setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.LOW_LICENSES);
				}
			}

			alerter.l7info(Options.prefixedBy(tenant), "services.mt.discovery.succeeded", TENANT_RESULT.OK);
			pl.report(100);
			// OK is returned even after partial assignment problems; the flag tells the caller
			// that alarms were raised.
			return new DiscoverResponse().setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.OK).setHasProblemAssigning(hasProblemWhenAssigning);
		} catch(Throwable t) {
			// Failures not handled above, such as one from the external database check or from the
			// licensing call other than a unit shortfall, are logged twice: as the raw error and
			// as a localized failure message.
			alerter.error(t);
			alerter.l7error(Options.prefixedBy(tenant), "services.mt.discovery.failed", Utils.getDescription(t));
			return new DiscoverResponse().setResult(DiscoverResponse.TENANT_DISCOVER_RESULT.OTHER_ERROR);
		}
	}

	/**
	 * Users are removed first, then bean references, then the entity itself. Failures from the
	 * users service and from individual beans are logged and skipped; a failure at the start, or
	 * while deleting the entity, is logged as a removal failure and thrown wrapped.
	 */
	public void remove(Tenant tenant, boolean destroyFiles) throws TenantDiscoveryServiceException {
		try {
			alerter.l7info(Options.prefixedBy(tenant), "services.mt.tenant.removal.start", destroyFiles);

			// Only local tenants have a folder to delete; deleteQuietly ignores a missing folder
			// and any deletion errors.
			if(destroyFiles && !tenant.isRemoteTenant()) {
				FileUtils.deleteQuietly(
						FileUtils.getFile("userdata", "tenants", tenant.getUuid()));
			}

			try {
				authenticationService.removeUsers(tenant.getUuid());
			} catch(Throwable t) {
				alerter.error(t);
			}

			// Each bean's failure is logged and the loop moves on, so one bean cannot block the
			// removal from the others.
			for (AssignToTenantAware assignToTenantAware : assignToTenantAwareBeans) {
				try {
					assignToTenantAware.removeReference(tenant);
				} catch(Throwable t) {
					alerter.error(t);
				}
			}

			// Runs even when the earlier cleanup steps failed.
			removePhysically(tenant);
			alerter.l7(PlatformEventConstants.SEVERITY.INFO, Options.prefixedBy(tenant), "services.mt.tenant.removal.succeeded", TENANT_RESULT.OK);
		}  catch(Throwable t) {
			alerter.l7error(Options.prefixedBy(tenant), "services.mt.tenant.removal.failed", Utils.getDescription(t));
			throw new TenantDiscoveryServiceException(t);
		}
	}

	/**
	 * Moves the uploaded file into the tenant's tenant-data folder under its own name and returns
	 * the new path. The old logo path stored on the tenant is resolved relative to userdata and
	 * deleted only after the move succeeds. Commons IO's moveFile throws if the target already
	 * exists, which is reported here as a failure.
	 */
	public String applyTenantLogo(Tenant tenant, File newLogo) throws TenantDiscoveryServiceException {
		try {
			alerter.l7info(Options.prefixedBy(tenant), "services.mt.apply.logo.start");

			File targetFolder = storageFolderService.getFolder("tenant-data", tenant.getUuid());
			File targetFile = new File(targetFolder, newLogo.getName());

			// Move the uploaded file to the proper destination.
			//
			FileUtils.moveFile(newLogo, targetFile);

			// Remove the old logo
			//
			String oldLogo = tenant.getLogo();
			if(oldLogo != null && !oldLogo.isEmpty()) {
				FileUtils.deleteQuietly(FileUtils.getFile("userdata", oldLogo));
			}

			alerter.l7info(Options.prefixedBy(tenant), "services.mt.apply.logo.succeeded");
			return targetFile.getPath();
		} catch(Throwable t) {
			alerter.l7error(Options.prefixedBy(tenant), "services.mt.apply.logo.failed", Utils.getDescription(t));
			throw new TenantDiscoveryServiceException(t);
		}
	}

	/**
	 * Each bean is freed, with its failures logged and skipped; then the tenant entity is removed
	 * and flushed inside a write. A failure in that last step propagates to remove.
	 */
	private void removePhysically(Tenant tenant) throws Exception {
		for(TenantReferenceToAware tenantReferenceToAware : tenantReferenceToAwareBeans)
			try {
				tenantReferenceToAware.freeTenantAndRemove(tenant);
			} catch(Throwable t) {
				alerter.error(t);
			}

		gr.write(() -> gr.removeAndFlush(tenant));
	}

	/**
	 * Raises one non-transient alarm per non-empty failure list: true marks repositories that
	 * failed to be added, false those that failed to be unassigned.
	 */
	private void generateEventsForRepoIssues(AssignRepositoriesResponse res, Tenant tenant){
		if(CollectionUtils.isNotEmpty(res.getFailedNewItems())){
			alerter.alarmError(EventConstants.SOURCE.MT, new TenantRepoAssignedFailedAlarm(tenant, true, res.getFailedNewItems()).setTransient(false));
		}

		if(CollectionUtils.isNotEmpty(res.getFailedUnassignedItems())){
			alerter.alarmError(EventConstants.SOURCE.MT, new TenantRepoAssignedFailedAlarm(tenant, false, res.getFailedUnassignedItems()).setTransient(false));
		}
	}

	/**
	 * Raises up to three non-transient alarms, one each for failed additions, edits and deletions,
	 * with the failure type taken from the list it reports.
	 */
	private void generateEventsForUserIssues(AssignUsersResponse res, Tenant tenant){
		if(CollectionUtils.isNotEmpty(res.getFailedNewItems())){
			alerter.alarmError(EventConstants.SOURCE.MT, new TenantUserAssignedFailedAlarm(tenant, res.getFailedNewItems(), TenantUserAssignedFailedAlarm.FAILED_TYPE.ADDED).setTransient(false));
		}

		if(CollectionUtils.isNotEmpty(res.getFailedEditItems())){
			alerter.alarmError(EventConstants.SOURCE.MT, new TenantUserAssignedFailedAlarm(tenant, res.getFailedEditItems(), TenantUserAssignedFailedAlarm.FAILED_TYPE.EDITED).setTransient(false));
		}

		if(CollectionUtils.isNotEmpty(res.getFailedDeleteItems())){
			alerter.alarmError(EventConstants.SOURCE.MT, new TenantUserAssignedFailedAlarm(tenant, res.getFailedDeleteItems(), TenantUserAssignedFailedAlarm.FAILED_TYPE.DELETED).setTransient(false));
		}
	}
	/**
	 * The request is built as in assignInventories, so the inventory must be non-null, but it is
	 * passed to the discover service's update method.
	 */
	public void updateInventories(Tenant tenant, TenantInventoryDto inventory) throws TenantDiscoveryServiceException {
		try {
			AssignInventoryTenantRequest request =
					new AssignInventoryTenantRequest()
							.setHvTypes(inventory.getNodes().keySet())
							.setTenant(tenant)
							.setTenantInventory(inventory);
			tenantInventoryDiscoverService.updateInventories(request);
		} catch (final Throwable t) {
			throw new TenantDiscoveryServiceException(t);
		}
	}

	/**
	 * Looks up the tenant by uuid; an unknown uuid returns without doing anything, and only a
	 * found tenant has its inventory patches updated.
	 */
	public void updatePatches(String tid) throws TenantDiscoveryServiceException {
		try {
			Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tid);
			if (tenant == null) {
				return;
			}
			tenantInventoryDiscoverService.updateInventoriesPatches(tenant);
		} catch (final Throwable t) {
			throw new TenantDiscoveryServiceException(t);
		}
	}
}
