/*
 * Guards which inventory nodes, transporter hosts and backup repositories a tenant may take or
 * give up in multitenant mode. Wizard state is saved as TenantDraft rows holding JSON snapshots,
 * so the claims of a pending wizard count against other tenants until it is removed or aged out by
 * an hourly cleanup started when the master tenant is enabled. validateTenant runs the dependency
 * checks and collects every failure into a ValidateTenantInfoDto. validateTenantInfo then turns
 * the first non-empty failure list into an alert and an exception. canSave is a faster overlap
 * check that also looks at repository lock reasons. Public methods rewrap any Throwable as a
 * service-specific exception.
 */
package com.company.product.services.multitenancy.fencing;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.call.SaveTenantInfoRequest;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.TenantDto;
import com.company.product.api.services.multitenancy.dto.TenantInfoDto;
import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.api.services.transporter.dto.InvalidTransporterPublicIpDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesRequest;
import com.company.product.services.backup.core.call.CollectTenantUsageBackupRepositoriesResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operation.ManageBackupLockingOperation;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.integration.HypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesRequest;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesResponse;
import com.company.product.services.multitenancy.fencing.call.CollectTenantUsageStatisticResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

/**
 * Receives tenant lifecycle callbacks through TenantLifecycleAware; tenantEnable is the only
 * callback overridden here.
 */
@Service
public class MultitenancyFencingService implements TenantLifecycleAware {

    /**
     * Reports which assigned VMs and which non-VM inventory items a tenant currently uses; both
     * the unassign validation and the reference check read it.
     */
    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    /**
     * Generic persistence resolver behind every entity read, save and removal here, including the
     * TenantDraft and TenantInventoryReference rows.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Looks up a HypervisorTenantDiscoveryIntegration per HvType; the per-hypervisor validations
     * skip any type that has no integration.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Used only by lockBackupRepositoryForAssigning to take the exclusive assignment lock.
     */
    @Autowired
    protected ManageBackupLockingOperation manageBackupLockingOperation;
    /**
     * Multitenancy alerter; l7info receives a message key followed by its arguments, and error
     * receives caught throwables.
     */
    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;
    /**
     * Used only by canSave, to read the lock state of submitted repositories.
     */
    @Autowired
    private LockService lockService;
    /**
     * This instance is used only by canSave, to read lock reasons; the HvType conversion elsewhere
     * goes through the static convertTo.
     */
    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * Only the master tenant's enable does anything, and only in multitenant mode; enabling any
     * other tenant is a no-op. The cleanup task is queued under the master system account.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            if (!VersionService.isMultitenantMode()) {
                return;
            }
            // The same localized text serves as both the task name and the schedule name.
            String name = Lang.get("services.mt.tenant.drafts.remove");
            // The schedule gets a fresh random UUID and a periodical HOUR step of 1, and it is
            // marked beSilent and runNow. Its closure ignores the factory and simply runs the
            // draft cleanup.
            taskExecutorService
                    .queueUnique(name, BasicAccountInfo.createMasterSystem(), Schedule
                            .createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 1, null).beSilent().runNow(), (TaskClosure) factory -> removeOldTenantDrafts());
        }
    }

    /**
     * Deletes every TenantDraft whose added time is strictly earlier than one hour ago. At 10:30,
     * a draft added at 09:29 is removed and one added at 09:31 stays. Because drafts block
     * inventory and repositories for other wizards, this limits how long an abandoned wizard holds
     * its claims. Every Throwable is logged and swallowed, so the scheduled closure does not
     * throw.
     */
    private void removeOldTenantDrafts() {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            DateTime comparedTime = now.minusHours(1);
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("added", FilterCriterion.TYPE.LT, comparedTime));
            List<TenantDraft> removes = gr.getList(TenantDraft.class, Filter.create(cris)).getList();
            // The alert lists the removed draft ids joined by commas, e.g. "4,7".
            if (CollectionUtils.isNotEmpty(removes)) {
                gr.remove(removes);
                alerter.l7info("services.mt.tenant.drafts.remove.text",
                        removes.stream().map(draft -> String.valueOf(draft.getId())).collect(joining(",")));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Saves a snapshot of the wizard state and returns the generated draft id. validateTenant and
     * the draft lookups later take that id as the one draft to ignore, so a wizard never conflicts
     * with itself. Inventory nodes and the vids of ADD repositories, with federated members
     * expanded, are stored as JSON. Only ADD_LOCAL users contribute usernames and emails. Any
     * failure, including a null users array, surfaces as MultitenancyServiceException.
     */
    public long createTenantDraft(SaveTenantInfoRequest request) throws MultitenancyServiceException {
        try {
            TenantInfoDto tenantInfoDto = request.getTenantInfoDto();
            TenantDraft tenantDraft = new TenantDraft()
                    .setName(tenantInfoDto.getTenant().getName())
                    .setAdded(DatetimeUtils.getCurrentDatetime());
            if (tenantInfoDto.getTenantInventory() != null) {
                // Nodes are stored in their submitted shape, keyed by hypervisor type;
                // getAssignedInventories reads each draft back as one Map.
                tenantDraft.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(tenantInfoDto.getTenantInventory().getNodes()));
            }
            if (tenantInfoDto.getRepositories() != null) {
                tenantDraft.setJsonRepositories(SerializationUtils.getSharedGsonInstance()
                        .toJson(getRepositories(Arrays.asList(tenantInfoDto.getRepositories()), BackupRepositoryDto.ACTION.ADD)));
            }
            List<UserDto> newLocalUsersAdded = Arrays.stream(tenantInfoDto.getUsers())
                    .filter(u -> UserDto.ACTION.ADD_LOCAL == u.getAction()).collect(toList());
            if (CollectionUtils.isNotEmpty(newLocalUsersAdded)) {
                List<String> newUsernames = newLocalUsersAdded.stream().map(UserDto::getUsername).collect(toList());
                // Emails that StringUtils.isEmpty rejects are dropped. If none remain, the email
                // column stays unset rather than holding an empty JSON array.
                List<String> newEmails = newLocalUsersAdded.stream().map(UserDto::getEmail).filter(email -> !StringUtils.isEmpty(email)).collect(toList());
                tenantDraft.setJsonNewUsernames(SerializationUtils.getSharedGsonInstance().toJson(newUsernames));
                if (CollectionUtils.isNotEmpty(newEmails)) {
                    tenantDraft.setJsonNewEmails(SerializationUtils.getSharedGsonInstance().toJson(newEmails));
                }
            }

            // The id exists only after the save, so both the alert and the return value use the
            // saved instance.
            TenantDraft save = gr.save(tenantDraft);
            alerter.l7info("services.mt.tenant.draft.create", save.getId(), request.getTenantInfoDto().getTenant().getName());
            return save.getId();
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Collects every failure instead of stopping at the first one; validateTenantInfo later
     * decides whether to throw. Dependency checks run only for a local, enabled tenant, while the
     * public IP/port check and the user check run for every tenant. On any error the request's
     * draft is removed before rethrowing, which also releases the draft's claims.
     */
    public ValidateTenantInfoDto validateTenant(SaveTenantInfoRequest request) throws MultitenancyServiceException {
        // This check sits before the try block, so a null DTO leaves the draft in place.
        if (request.getTenantInfoDto() == null) {
            throw new MultitenancyServiceException(Lang.get("services.mt.tenant.empty.id"));
        }
        try {
            TenantInfoDto tenantInfoDto = request.getTenantInfoDto();
            ValidateTenantInfoDto res = new ValidateTenantInfoDto();
            TenantDto tenant = tenantInfoDto.getTenant();
            if (request.isRemoteTenant() || !tenant.isEnabled()) {
                // don't check dependencies for remote or disabled tenant
            } else {
                // An invalid id marks a tenant that is being created; only an already saved tenant
                // gets the direct-connect existence check.
                boolean isNew = !ValidationUtils.isValidId(tenant.getId());
                if (!isNew) {
                    // validate inventories that are assigned in current tenant is still exist in direct connect
                    validateInventoryAssignedExistDi(res, tenantInfoDto.getTenantInventory(), tenant);
                }

                // validate assigning inventories that is assigned to another tenants
                validateInventoryAssignedPart(res, tenantInfoDto.getTenantInventory(), tenant, request.getTenantDraftId());

                // validate unassigning inventories that is currently being used by this tenant
                validateInventoryUnAssignedPart(res, tenantInfoDto.getTenantInventory(), tenant);

                // validate proxy transporter hosts that is used to control/manage inventories
                validateProxyTransporterPart(res, tenantInfoDto.getTenantInventory(),
                        Arrays.asList(tenantInfoDto.getTransporters()), tenant);

                // validate transporters is currently being attached to this tenant
                List<String> unAssignedRepos = getRepositories(Arrays.asList(tenantInfoDto.getRepositories()), BackupRepositoryDto.ACTION.DELETE);
                // The repositories being deleted are passed along, so a transporter blocked only
                // by repositories unassigned in this same request can still be unassigned.
                validateTransporterPart(res, Arrays.asList(tenantInfoDto.getTransporters()), unAssignedRepos, tenant,
                        tenantInfoDto.getTenantInventory());

                // validate repositories
                List<String> transporterVids = Arrays.stream(tenantInfoDto.getTransporters()).filter(Objects::nonNull)
                        .map(TransporterHostDto::getVid).collect(toList());
                // ADD repositories are accepted only with transporters from this request; null
                // entries in the transporter array are left out of the vid list.
                validateRepoPart(res, Arrays.asList(tenantInfoDto.getRepositories()), tenant, request.getTenantDraftId(), transporterVids);
            }

            // Unlike the dependency checks, this check also runs for remote and disabled tenants;
            // a null transporter array skips it.
            if (tenantInfoDto.getTransporters() != null) {
                List<InvalidTransporterPublicIpDto> dtos = transporterService.checkValidPublicIpPort(tenant.getId(),
                        Arrays.asList(tenantInfoDto.getTransporters()));
                res.addInvalidTransporterPublicIps(dtos);
            }

            // validate users
            usersService.validateUsersTenantData(Arrays.asList(tenantInfoDto.getUsers()), res, request.getTenantDraftId());

            return res;
        } catch (Throwable t) {
            // removeTenantDraft wraps its own failures. If it throws, that exception replaces the
            // original cause.
            if (request.getTenantDraftId() != null) {
                removeTenantDraft(request.getTenantDraftId());
            }
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Throws on the first non-empty list in this fixed order: assigned, unassigned and
     * direct-connect inventories, unassigned transporters, assigned and unassigned repos, new and
     * edited users. A null tenantId selects the create alert keys; otherwise the update keys also
     * carry the id. Lists such as failed existing transporters or invalid public IPs are never
     * turned into an exception here, even when hasError is true.
     */
    public void validateTenantInfo(Long tenantId, ValidateTenantInfoDto dto) throws MultitenancyServiceException {
        if (dto.hasError()) {
            List<String> failedAssignedInventories = dto.getFailedAssignedInventories();
            if (!failedAssignedInventories.isEmpty()) {
                // Names are joined with ", ", so ["vm1","vm2"] becomes "vm1, vm2". The same text
                // goes into both the alert and the cannot.save message.
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedAssignedInventories, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.existeditem.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.existeditem.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(
                        Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Unassign failures use the referenced alert keys rather than existeditem.
            List<String> failedUnAssignedInventories = dto.getFailedUnAssignedInventories();
            if (!failedUnAssignedInventories.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedUnAssignedInventories, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.referenced.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.referenced.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(
                        Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Direct-connect failures reuse the existeditem keys of the assigned-inventory case.
            List<String> failedAssignedInventoryViaDirectConnect = dto.getFailedAssignedInventoryViaDirectConnect();
            if (!failedAssignedInventoryViaDirectConnect.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedAssignedInventoryViaDirectConnect, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.existeditem.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.existeditem.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(
                        Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Transporters that cannot be unassigned use the referenced keys, like inventory
            // unassign failures.
            List<String> failedUnAssignedTransporters = dto.getFailedUnAssignedTransporters();
            if (!failedUnAssignedTransporters.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedUnAssignedTransporters, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.referenced.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.referenced.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(
                        Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Repositories already held elsewhere use the existeditem keys.
            List<String> failedAssignedRepos = dto.getFailedAssignedRepos();
            if (!failedAssignedRepos.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedAssignedRepos, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.existeditem.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.existeditem.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(
                        Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // Repositories that cannot be removed from the tenant use the referenced keys.
            List<String> failedUnassignedRepos = dto.getFailedUnassignedRepos();
            if (!failedUnassignedRepos.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedUnassignedRepos, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.referenced.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.referenced.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(
                        Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            // User failures have their own user alert keys, shared by new and edited users.
            List<String> failedNewUsers = dto.getFailedNewUsers();
            if (!failedNewUsers.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedNewUsers, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.user.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.user.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(
                        Lang.get("services.mt.tenant.cannot.save", itemVids));
            }

            List<String> failedEditUsers = dto.getFailedEditUsers();
            if (!failedEditUsers.isEmpty()) {
                String itemVids = org.apache.commons.lang3.StringUtils.join(failedEditUsers, ", ");
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.user.update.fail", tenantId, itemVids);
                } else {
                    alerter.l7info("services.mt.tenant.user.create.fail", itemVids);
                }
                throw new MultitenancyServiceException(
                        Lang.get("services.mt.tenant.cannot.save", itemVids));
            }
        }
    }

    /**
     * Scans all drafts linearly and returns the first whose repository JSON contains the
     * repository's vid. getRepositories stores federated members as vids of their own, so a member
     * repository matches as well. Errors are logged and yield null, so a null result means either
     * no draft or a failed lookup.
     */
    public TenantDraft getDependantTenantDraft(BackupRepository br) throws MultitenancyServiceException {
        try {
            String brVid = InventoryTypeService.toVid(br);
            List<TenantDraft> tenantDrafts = gr.getAll(TenantDraft.class);
            Gson gson = SerializationUtils.getSharedGsonInstance();
            for (TenantDraft draft : tenantDrafts) {
                // A draft with no repository JSON parses to null and is skipped.
                List<String> vids = gson.fromJson(draft.getJsonRepositories(), List.class);
                if (vids != null && vids.contains(brVid)) {
                    return draft;
                }
            }
            return null;
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Removes the draft by an id list; the alert is raised only if the removal did not throw.
     */
    public void removeTenantDraft(long id) throws MultitenancyServiceException {
        try {
            gr.remove(TenantDraft.class, Collections.singletonList(id));

            alerter.l7info("services.mt.tenant.draft.remove", id);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Delegates to BackupService and rewraps any Throwable as MultitenancyServiceException.
     */
    public OperationCheckResponse canRemove(BackupRepository backupRepository) throws MultitenancyServiceException {
        try {
            return backupService.canRemove(backupRepository);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Ids of repositories assigned to tenants other than the given one. validateRepoPart appends
     * to the returned list.
     */
    public List<Long> getOtherTenantAssignedRepositoryIds(Long id) throws MultitenancyServiceException {
        try {
            return backupService.getOtherTenantAssignedRepositoryIds(id);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * getAssignedInventoryItemsInUsed adds to the returned set.
     */
    public Set<String> getAssignedVmInUsed(Long id) throws MultitenancyServiceException {
        try {
            return tenantInventoryDiscoverService.getAssignedVmInUsed(id);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * In each pair, the callers here treat getOne as the container matched against the submitted
     * tree and getTwo as the in-use item that gets reported.
     */
    public List<Pair<String, String>> getAssignedInventoryInUsedExcludeVm(Long id) throws MultitenancyServiceException {
        try {
            return tenantInventoryDiscoverService.getAssignedInventoryInUsedExcludeVm(id);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Gathers the inventory trees claimed by everyone except the given tenant. That covers both
     * the saved and the temp JSON of every other TenantInventoryReference, plus, when asked, every
     * draft except ignoreTenantDraftId. JSON that is null becomes a null map and is filtered out
     * at the end. A null id or an unknown tenant excludes nothing, so a new tenant is compared
     * with every reference.
     */
    public List<Map> getAssignedInventories(Long id, boolean performCheckDraftTenant, Long ignoreTenantDraftId)
            throws MultitenancyServiceException {
        try {
            Tenant tenant = id != null ? gr.get(Tenant.class, id) : null;
            List<TenantInventoryReference> all = gr.getAll(TenantInventoryReference.class);
            List<Map> maps = new ArrayList<>();
            Gson gson = SerializationUtils.getSharedGsonInstance();
            if (CollectionUtils.isNotEmpty(all)) {
                if (tenant != null && tenant.getTenantInventoryReference() != null) {
                    // The tenant's own reference is dropped by id, so its current assignment never
                    // conflicts with itself.
                    all = all.stream()
                            .filter(inventoryReference -> !inventoryReference.getId().equals(tenant.getTenantInventoryReference().getId()))
                            .collect(toList());
                }
                all.forEach(item -> {
                    maps.add(gson.fromJson(item.getJsonInventories(), Map.class));
                    maps.add(gson.fromJson(item.getJsonInventoriesTemp(), Map.class));
                });
            }
            // canSave passes false here, while validateInventoryAssignedPart passes true so that
            // pending wizards also count as owners.
            if (performCheckDraftTenant) {
                List<TenantDraft> allDrafts = getTenantDrafts(ignoreTenantDraftId);
                allDrafts.forEach(draft -> {
                    maps.add(gson.fromJson(draft.getJsonInventories(), Map.class));
                });
            }
            return maps.stream().filter(Objects::nonNull).collect(toList());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Copies only the allocated and used backup storage from the backup service's response. The
     * request also tells it whether MultitenancyInfoService reports the tenant as enabled.
     */
    public CollectTenantUsageStatisticResponse collectTenantUsageStatistic(String tenantUuid) throws MultitenancyServiceException {
        try {
            CollectTenantUsageBackupRepositoriesResponse response
                    = backupService.collectTenantUsageStatistic(new CollectTenantUsageBackupRepositoriesRequest(tenantUuid, MultitenancyInfoService.isEnabled(tenantUuid)));
            return new CollectTenantUsageStatisticResponse()
                    .setAllocatedBackupStorage(response.getAllocatedBackupStorage())
                    .setUsedBackupStorage(response.getUsedBackupStorage());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Reports which candidate items are both assigned to the tenant and currently used by it.
     * Candidates arrive as id sets keyed by type, and each id is turned into a vid. Example: type
     * T with ids {5,9}, where only T's vid for 5 is both assigned and in use, yields just that
     * vid.
     */
    public CheckTenantContainsReferencesResponse checkTenantContainsReferences(CheckTenantContainsReferencesRequest request)
            throws MultitenancyServiceException {
        try {
            Tenant tenant = gr.reattach(request.getTenant());
            TenantInventoryReference inventory = tenant.getTenantInventoryReference();
            // case user don't select any inventory item when create tenant
            if (inventory == null || inventory.getJsonInventories() == null) {
                return CheckTenantContainsReferencesResponse.empty();
            }
            Map map = SerializationUtils.getSharedGsonInstance().fromJson(inventory.getJsonInventories(), Map.class);

            // extractVIDsAssigned flattens the stored tree into vids. An empty result returns
            // before the in-use lookups.
            List<String> vidsBeAssigned = NodeUtils.extractVIDsAssigned(map);
            if (vidsBeAssigned.isEmpty()) {
                return CheckTenantContainsReferencesResponse.empty();
            }
            Set<String> referencedVids = new HashSet<>();
            Map<HasTypeId, Set<Long>> checkVidList = request.getCheckVidList();
            // The in-use set is computed once, outside the loop, and combines VM and non-VM usage.
            Set<String> usedItems = getAssignedInventoryItemsInUsed(tenant.getId());

            for (HasTypeId itemTypeId : checkVidList.keySet()) {
                Set<Long> idList = checkVidList.get(itemTypeId);
                // Types whose id set is null or empty are skipped.
                if (idList != null && !idList.isEmpty()) {
                    for (Long id : idList) {
                        String vid = InventoryTypeService.toVid(itemTypeId, id);
                        if (vidsBeAssigned.contains(vid) && usedItems.contains(vid)) {
                            referencedVids.add(vid);
                        }
                    }
                }
            }
            // Results are collected in a HashSet, so duplicates collapse and the order is
            // unspecified. Even when nothing matched, this response is not the empty one and still
            // carries the localized reason.
            return new CheckTenantContainsReferencesResponse(new ArrayList<>(referencedVids),
                    Collections.singletonList(Lang.get("services.mt.tenant.reference.inventory")));
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Adds the getTwo item of every non-VM pair into the in-use VM vid set returned by
     * getAssignedVmInUsed.
     */
    private Set<String> getAssignedInventoryItemsInUsed(Long tenantId) throws MultitenancyServiceException {
        try {
            Set<String> usedItems = getAssignedVmInUsed(tenantId);
            List<Pair<String, String>> inventoryInUsedExcludeVmVids = getAssignedInventoryInUsedExcludeVm(tenantId);
            for (Pair<String, String> pairVids : inventoryInUsedExcludeVmVids) {
                usedItems.add(pairVids.getTwo());
            }
            return usedItems;
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * Lists every draft whose id differs from ignoreTenantDraftId, through an NEQ filter on id.
     */
    private List<TenantDraft> getTenantDrafts(Long ignoreTenantDraftId) {
        List<FilterCriterion> cris = new ArrayList<>();
        cris.add(FilterCriterion.create("id", FilterCriterion.TYPE.NEQ, ignoreTenantDraftId));
        return gr.getList(TenantDraft.class, Filter.create(cris)).getList();
    }

    /**
     * Turns every repository vid held by other drafts back into an id, federated members included,
     * since they were stored as vids of their own. Duplicates across drafts are kept.
     */
    private List<Long> getRepositoriesUsedInAnotherNewWizard(Long ignoreTenantDraftId) {
        List<TenantDraft> allDrafts = getTenantDrafts(ignoreTenantDraftId);
        List<String> result = new ArrayList<>();
        Gson gson = SerializationUtils.getSharedGsonInstance();
        allDrafts.forEach(draft -> {
            if (draft.getJsonRepositories() != null) {
                result.addAll(gson.fromJson(draft.getJsonRepositories(), List.class));
            }
        });
        return result.stream().map(InventoryTypeService::getIdFromVid).collect(toList());
    }

    /**
     * For each hypervisor type in the submitted tree, pools that type's top-level nodes from all
     * other tenants and drafts, then walks each submitted root with checkFailed. Submitted nodes
     * and their descendants are compared only with those top-level nodes, not with the others'
     * children. Each conflicting vid is loaded and its name reported; a vid whose entity is not
     * Identifiable is dropped without a report.
     */
    private void validateInventoryAssignedPart(ValidateTenantInfoDto res, TenantInventoryDto tenantInventory, TenantDto tenant, Long tenantDraftId) throws Exception {
        List<Map> assignedInventoriesToOthers = getAssignedInventories(tenant.getId(), true, tenantDraftId);
        // If nothing is claimed elsewhere, there is nothing to conflict with.
        if (CollectionUtils.isEmpty(assignedInventoriesToOthers)) {
            return;
        }

        Map prepareToAssign = tenantInventory.getNodes();
        Set<String> hvTypes = prepareToAssign.keySet();
        for (String hvType : hvTypes) {
            List<Map> nodes = (List) prepareToAssign.get(hvType);
            List<Map> compareNodes = new ArrayList<>();
            for (Map compareNode : assignedInventoriesToOthers) {
                if (compareNode.get(hvType) != null) {
                    compareNodes.addAll((List) compareNode.get(hvType));
                }
            }
            List<String> failedVids = new ArrayList<>();
            for (Map node : nodes) {
                checkFailed(failedVids, node, compareNodes);
            }
            if (CollectionUtils.isNotEmpty(failedVids)) {
                for (String vid : failedVids) {
                    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(vid);
                    Object o = gr.get(typeInfo.getClazz(), InventoryTypeService.getIdFromVid(vid));
                    if (o instanceof Identifiable) {
                        res.addFailedAssignedInventory(((Identifiable) o).getName());
                    }
                }
            }
        }
    }

    /**
     * For each hypervisor type with submitted nodes, asks that type's discovery integration to
     * check that the nodes exist in the local tenant, passing the tenant's uuid. The integration
     * writes any failures into res. Types with no integration or no nodes are skipped.
     */
    private void validateInventoryAssignedExistDi(ValidateTenantInfoDto res, TenantInventoryDto tenantInventory, TenantDto tenant) throws Exception {
        Map prepareToCheck = tenantInventory.getNodes();
        if (prepareToCheck == null || prepareToCheck.isEmpty()) {
            return;
        }
        Set<String> hvTypes = prepareToCheck.keySet();
        for (String hvType : hvTypes) {
            HypervisorTenantDiscoveryIntegration integration = integrationLocatorService
                    .getIntegrations(HypervisorTenantDiscoveryIntegration.class).get(DtoHelperService.convertTo(HvType.class, hvType));
            if (integration == null) {
                continue;
            }

            List nodes = tenantInventory.getNodes().get(hvType);
            if (nodes != null && !nodes.isEmpty()) {
                integration.validateInventoryExistInLocalTenant(res, nodes, tenant.getUuid());
            }
        }
    }

    /**
     * Finds items the tenant uses now but the submitted tree would drop. In-use VMs are matched
     * against the submitted leaf vids. Each in-use non-VM pair is matched by its container vid
     * against the submitted container vids. Any miss reports the name of the in-use item. Tenants
     * without a valid id are skipped.
     */
    private void validateInventoryUnAssignedPart(ValidateTenantInfoDto res, TenantInventoryDto tenantInventory, TenantDto tenant) throws Exception {
        if (!ValidationUtils.isValidId(tenant.getId())) {
            return;
        }
        Map<HvType, List<String>> map = new HashMap<>();
        // Leaf vids are grouped by hypervisor type, so a VM counts as kept only if it stays under
        // the type its own vid names.
        NodeUtils.extractLeafVids(map, tenantInventory.getNodes());
        Set<String> assignedVmInUsedVids = tenantInventoryDiscoverService.getAssignedVmInUsed(tenant.getId());
        for (String inUsedVmVid : assignedVmInUsedVids) {
            // The hypervisor type is derived from the vid itself.
            HvType hvType = InventoryTypeService.getTypeInfoFromVid(inUsedVmVid).getHvType();
            if (map.get(hvType) != null && map.get(hvType).contains(inUsedVmVid)) {
                continue;
            }
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(inUsedVmVid);
            Object o = gr.get(typeInfo.getClazz(), InventoryTypeService.getIdFromVid(inUsedVmVid));
            if (o instanceof Identifiable) {
                res.addFailedUnAssignedInventory(((Identifiable) o).getName());
            }
        }

        List<Pair<String, String>> inventoryInUsedExcludeVmVids = tenantInventoryDiscoverService
                .getAssignedInventoryInUsedExcludeVm(tenant.getId());

        Map<HvType, List<String>> mapContainer = new HashMap<>();
        NodeUtils.extractContainerVids(mapContainer, tenantInventory.getNodes());
        // Example: for a pair (container X, item Y), if X is missing from the submitted
        // containers, Y's name is reported even if Y still appears elsewhere in the tree.
        for (Pair<String, String> pairVids : inventoryInUsedExcludeVmVids) {
            HvType hvType = InventoryTypeService.getTypeInfoFromVid(pairVids.getOne()).getHvType();
            if (mapContainer.get(hvType) != null && mapContainer.get(hvType).contains(pairVids.getOne())) {
                continue;
            }
            TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(pairVids.getTwo());
            Object o = gr.get(typeInfo.getClazz(), InventoryTypeService.getIdFromVid(pairVids.getTwo()));
            if (o instanceof Identifiable) {
                res.addFailedUnAssignedInventory(((Identifiable) o).getName());
            }
        }
    }

    /**
     * For each hypervisor type, the integration checks the submitted nodes against the
     * transporters being assigned and returns failed item strings. Each of those strings is
     * recorded as a direct-connect failure.
     */
    private void validateProxyTransporterPart(ValidateTenantInfoDto res, TenantInventoryDto inventoryDto, List<TransporterHostDto> assigningTransporters
            , TenantDto tenant) throws Exception {
        Map prepareToAssign = inventoryDto.getNodes();
        Set<String> hvTypes = prepareToAssign.keySet();
        for (String hvType : hvTypes) {
            HypervisorTenantDiscoveryIntegration integration = integrationLocatorService
                    .getIntegrations(HypervisorTenantDiscoveryIntegration.class).get(DtoHelperService.convertTo(HvType.class, hvType));
            // Each hypervisor type present in the submitted nodes is checked against the
            // transporters being assigned through its discovery integration. Types without one
            // are skipped.
            if (integration == null) {
                continue;
            }
            List<String> failedItems = integration.validateInventoryWithDirectConnect((List) prepareToAssign.get(hvType), assigningTransporters);
            failedItems.forEach(res::addFailedAssignedInventoryViaDirectConnect);
        }
    }

    // Adds the vid of the first node in the subtree that is also present in otherNodes
    private void checkFailed(List<String> failedAssignedRepos, Map node, List<Map> otherNodes) {
        // The walk is depth-first. A node equal to any other node ends its subtree, and a hit
        // under a child ends the sibling loop, so each call adds at most one vid. Example: a root
        // R with children A and B, where A matches, adds only A, and B is never examined.
        for (Map otherNode : otherNodes) {
            if (NodeUtils.getVid(node).equals(NodeUtils.getVid(otherNode))) {
                failedAssignedRepos.add(NodeUtils.getVid(otherNode));
                return;
            }
        }
        if (CollectionUtils.isNotEmpty(NodeUtils.getChildren(node))) {
            List<Map> children = NodeUtils.getChildren(node);
            // The size snapshot shows whether a recursive call added a vid, which is how the first
            // hit stops the loop.
            int size = failedAssignedRepos.size();
            for (Map child : children) {
                checkFailed(failedAssignedRepos, child, otherNodes);
                if (failedAssignedRepos.size() > size) {
                    return;
                }
            }
        }
    }

    /**
     * For a saved tenant only, two checks run. First, each transporter the tenant had that the
     * request drops is found inside the tenant by masterTenantVid and asked canRemove; it fails on
     * the first blocker that is not tolerated. Second, a requested transporter whose runtime UUID
     * matches an unassigned transporter inside the tenant is recorded as already existing.
     */
    private void validateTransporterPart(ValidateTenantInfoDto res, List<TransporterHostDto> transporters
            , List<String> unAssignedRepos, TenantDto tenant, TenantInventoryDto tenantInventory) throws Exception {
        if (!ValidationUtils.isValidId(tenant.getId())) {
            return;
        }
        // Reads the stored tenant's transporter hosts as vids inside gr.readAndReturn.
        List<String> olds = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                Tenant currentTenant = gr.get(Tenant.class, tenant.getId());
                return (T) currentTenant.getTransporterHosts().stream().map(InventoryTypeService::toVid).collect(toList());
            }
        });
        // A drop is detected by id: an old vid whose id is absent from the request counts as
        // removed.
        List<Long> newAssignedIds = transporters.stream().map(TransporterHostDto::getId).collect(toList());
        for (String vid : olds) {
            if (!newAssignedIds.contains(InventoryTypeService.getIdFromVid(vid))) {
                String masterVid = vid;
                // Runs as system in the tenant's context, where the local transporter holds the
                // master's vid in masterTenantVid. If no such transporter exists, nothing is
                // reported.
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        TransporterHost tr = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterVid);
                        if (tr != null) {
                            OperationCheckResponse canRemoveRes = transporterService
                                    .canRemove(new CanRemoveTransporterRequest().setTransporterHost(tr).setFromMasterTenant(true));
                            if (CollectionUtils.isNotEmpty(canRemoveRes.getBlockingItems())) {
                                List<? extends Identifiable> blockingItems = canRemoveRes.getBlockingItems();
                                for (Identifiable item : blockingItems) {
                                    // A blocker is tolerated if it carries a master vid and is
                                    // either not a repository or a repository also unassigned in
                                    // this request. The first blocker that is not tolerated marks
                                    // the transporter once and ends its check.
                                    if (item instanceof CanAssignToTenant
                                            && ((CanAssignToTenant) item).getMasterTenantVid() != null
                                            && (!(item instanceof BackupRepository)
                                            || unAssignedRepos.contains(((CanAssignToTenant) item).getMasterTenantVid()))) {
                                        continue;
                                    }
                                    res.addFailedUnAssignedTransporter(tr.getName());
                                    return null;
                                }
                            }
                        }
                        return null;
                    }
                }.runAsSystem(tenant.getUuid());
            }
        }
        // In the tenant's context, collects the runtime UUIDs of transporters that
        // MultiTenantUtils does not count as assigned and that have a UUID.
        List uuids = new RunAsClosure() {
            @Override
            public <T> T execute() {
                List<TransporterHost> all = gr.getAll(TransporterHost.class);
                return (T) all.stream().filter(t -> !MultiTenantUtils.isAssignedTransporter(t) && t.getRuntimeInfo().getUuid() != null)
                        .map(t -> t.getRuntimeInfo().getUuid()).collect(toList());
            }
        }.runAsSystem(tenant.getUuid());

        // Each requested transporter is loaded by id. If its runtime UUID is among those
        // collected, the DTO itself is recorded as an already existing transporter.
        if (transporters.size() > 0) {
            for (TransporterHostDto transporterHostDto : transporters) {
                TransporterHost transporterHost;
                transporterHost = gr.get(TransporterHost.class, transporterHostDto.getId());

                RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
                String uuid = runtimeInfo.getUuid();
                if (uuids.stream().anyMatch(t -> t.equals(uuid))) {
                    res.addFailedAssignedExistTransporters(transporterHostDto);
                }
            }
        }

    }

    /**
     * For a saved tenant, each repository marked DELETE is found in the tenant by masterTenantVid
     * and must pass canRemove. An exception is logged, and it counts as a failure if the
     * repository had been found. Then ADD repositories fail if another tenant or another draft
     * holds them, or if the transporter they name is not among the requested transporters. Failed
     * ids are resolved to names at the end.
     */
    private void validateRepoPart(ValidateTenantInfoDto res, List<BackupRepositoryDto> repositories, TenantDto tenant, Long tenantDraftId,
                                  List<String> transporterVids) throws Exception {
        if (ValidationUtils.isValidId(tenant.getId())) {
            List<String> deleteMasterVids = getRepositories(repositories, BackupRepositoryDto.ACTION.DELETE);
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    for (String masterVid : deleteMasterVids) {
                        BackupRepository brLocal = null;
                        try {
                            brLocal = gr.getSingleByAttribute(BackupRepository.class, null, "masterTenantVid", masterVid);
                            if (brLocal != null) {
                                OperationCheckResponse operationCheckRes = backupService.canRemove(brLocal);
                                if (!operationCheckRes.isCanProceed()) {
                                    res.addFailedUnassignedRepo(brLocal.getName());
                                }
                            }
                        } catch (Throwable t) {
                            alerter.error(t);
                            if (brLocal != null) {
                                res.addFailedUnassignedRepo(brLocal.getName());
                            }
                        }
                    }
                    return null;
                }
            }.runAsSystem(tenant.getUuid());
        }

        // The service's list is extended in place with the ids claimed by other drafts.
        List<Long> ids = backupService.getOtherTenantAssignedRepositoryIds(tenant.getId());
        ids.addAll(getRepositoriesUsedInAnotherNewWizard(tenantDraftId));
        List<String> assignMasterVids = getRepositories(repositories, BackupRepositoryDto.ACTION.ADD);

        List<Long> assignIds = assignMasterVids.stream().map(InventoryTypeService::getIdFromVid).collect(toList());
        // Example: adding repos 3 and 8 while another draft holds 8 fails 8. Repo 3 can still fail
        // below if the transporter it names is not in the request.
        List<Long> failedAssignIds = assignIds.stream().filter(ids::contains).collect(toList());
        repositories.stream().filter(re -> BackupRepositoryDto.ACTION.ADD == re.getAction()).forEach(repo -> {
            // Either reference form is checked: a vid directly, or an id turned into a
            // TransporterHost vid. A repository that names neither passes.
            if ((repo.getTransporterVid() != null && !transporterVids.contains(repo.getTransporterVid()))
                    || (repo.getTransporterId() != null && !transporterVids.contains(InventoryTypeService.toVid(new TransporterHost().setId(repo.getTransporterId()))))) {
                failedAssignIds.add(repo.getId());
            }
        });

        // The failed ids are loaded in one call, and only repositories that are found contribute
        // names.
        List<BackupRepository> brFailedAssignedItems = gr.get(BackupRepository.class, failedAssignIds);
        brFailedAssignedItems.forEach(br -> res.addFailedAssignedRepo(br.getName()));
    }

    /**
     * Returns the vids of repositories with the given action, each followed by any of its
     * federated members' vids not already listed. Example: ADD entries [federated 10 with members
     * {2,3}, plain 5] give the vids for 10, 2, 3 and 5 in that order.
     */
    private List<String> getRepositories(List<BackupRepositoryDto> repositories, BackupRepositoryDto.ACTION actionFilter) {
        List<BackupRepositoryDto> candidates = repositories.stream().filter(val -> actionFilter.equals(val.getAction()))
                .collect(toList());

        List<String> repositoryVidList = new ArrayList<>();
        for (BackupRepositoryDto repositoryDto : candidates) {
            repositoryVidList.add(toVid(repositoryDto.getId()));
            if (repositoryDto.getType().equals(BackupRepositoryDto.TYPE.FEDERATED)
                    && repositoryDto.getFederatedRepositoryMembers() != null) {
                for (Long memberId : repositoryDto.getFederatedRepositoryMembers()) {
                    String memberVid = toVid(memberId);
                    if (!repositoryVidList.contains(memberVid)) {
                        repositoryVidList.add(memberVid);
                    }
                }
            }
        }

        return repositoryVidList;
    }

    /**
     * Builds a transient BackupRepository with only its id set, so the vid format comes from
     * InventoryTypeService; nothing is loaded or saved.
     */
    public String toVid(Long repositoryId) {
        BackupRepository br = new BackupRepository();
        br.setId(repositoryId);
        return InventoryTypeService.toVid(br);
    }

    /**
     * Takes an exclusive processing lock with reason ASSIGN_BACKUP_REPOSITORY on every repository
     * marked ADD. Returns null when there are none, so callers must handle a null container.
     * Failures are rewrapped as BackupServiceException.
     */
    public LockContainer lockBackupRepositoryForAssigning(List<BackupRepositoryDto> repositories) throws BackupServiceException {
        try {
            List<BackupRepository> assignedItems = repositories.stream()
                    .filter(val -> BackupRepositoryDto.ACTION.ADD.equals(val.getAction()))
                    .map(val -> gr.get(BackupRepository.class, val.getId())).collect(toList());

            if (assignedItems.isEmpty()) {
                return null;
            }

            return manageBackupLockingOperation.lockExclusivelyRepositoryForProcessing(
                    assignedItems, Lang.get("services.backup.repo.lock.attach"),
                    LockingConstants.LOCK_REASON.ASSIGN_BACKUP_REPOSITORY);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * A faster overlap check before saving; remote tenants always pass. The submitted inventory is
     * compared with other tenants' saved and temp trees, without drafts, containers first and then
     * leaves. Repositories are checked only if no inventory overlaps. A conflict raises an alert
     * and, if its vid resolves to an item, an exception naming it; otherwise the method returns
     * false.
     */
    public <T extends SaveTenantInfoRequest> boolean canSave(T request) throws MultitenancyManagementException {
        try {
            TenantInfoDto tenantInfoDto = request.getTenantInfoDto();
            if (request.isRemoteTenant()) {
                return true;
            }

            Long tenantId = tenantInfoDto.getTenant().getId();

            boolean haveAssignedInv = false;
            boolean haveAssignedBr = false;
            String assignedVid = "";

            final TenantInventoryDto iDto = tenantInfoDto.getTenantInventory();
            if (iDto.getNodes() != null) {
                List<String> leafVids = new ArrayList<>();
                List<String> containerVids = new ArrayList<>();
                // The submitted tree is wrapped in a one-element list to fit extractVidsInUsed,
                // which fills separate leaf and container lists.
                NodeUtils.extractVidsInUsed(leafVids, containerVids, new ArrayList<Map>() {{
                    add(iDto.getNodes());
                }});

                // false means drafts are not consulted here, unlike in validateTenant.
                List<Map> assignedInventories = getAssignedInventories(tenantId, false , null);

                List<String> leafVidsFromOthers = new ArrayList<>();
                List<String> containerVidsFromOthers = new ArrayList<>();
                NodeUtils.extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, assignedInventories);

                // Containers are compared before leaves, so sharing container C and leaf L reports
                // C.
                if (!containerVids.isEmpty() && !containerVidsFromOthers.isEmpty()) {
                    for (String vid : containerVids) {
                        if (containerVidsFromOthers.contains(vid)) {
                            haveAssignedInv = true;
                            assignedVid = vid;
                            break;
                        }
                    }
                }

                if (!haveAssignedInv && !leafVids.isEmpty() && !leafVidsFromOthers.isEmpty()) {
                    for (String vid : leafVids) {
                        if (leafVidsFromOthers.contains(vid)) {
                            haveAssignedInv = true;
                            assignedVid = vid;
                            break;
                        }
                    }
                }
            }

            BackupRepositoryDto[] brDtos = tenantInfoDto.getRepositories();
            if (!haveAssignedInv && brDtos != null && brDtos.length > 0) {
                List<Long> assRepositoryIds = getOtherTenantAssignedRepositoryIds(tenantId);
                if (!assRepositoryIds.isEmpty()) {
                    // The break leaves only the inner loop, so a later matching id overwrites
                    // assignedVid, and the last match is the one reported.
                    for (Long arid : assRepositoryIds) {
                        for (BackupRepositoryDto brDto : brDtos) {
                            if (arid.equals(brDto.getId())) {
                                haveAssignedBr = true;
                                assignedVid = brDto.getVid();
                                // Falls back to a vid built from the id when the DTO carries none.
                                if (assignedVid == null) {
                                    assignedVid = toVid(brDto.getId());
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // Reached only when no other tenant holds any repository. It looks for an
                    // exclusive lock whose reasons include ASSIGN_BACKUP_REPOSITORY, and ids that
                    // are not found are skipped.
                    for (BackupRepositoryDto brDto : brDtos) {
                        BackupRepository br = gr.get(BackupRepository.class, brDto.getId());
                        if (br != null) {
                            LockedStatus lockedStatus = lockService.getLockedStatus(br);
                            if (lockedStatus.isExclusive() && dtoHelperService.getLockReasons(lockedStatus)
                                    .contains(ApiConstants.LOCK_REASON.ASSIGN_BACKUP_REPOSITORY)) {
                                haveAssignedBr = true;
                                assignedVid = brDto.getVid();
                                if (assignedVid == null) {
                                    assignedVid = toVid(brDto.getId());
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // assignedVid starts empty, so this branch runs only on a conflict.
            if (assignedVid != null && !assignedVid.isEmpty()) {
                if (tenantId != null) {
                    alerter.l7info("services.mt.tenant.existeditem.update.fail", tenantId, assignedVid);
                } else {
                    alerter.l7info("services.mt.tenant.existeditem.create.fail", assignedVid);
                }
                // If the vid does not resolve to an item, nothing is thrown and the method returns
                // false.
                Identifiable assignedItem = (Identifiable) InventoryUtils.get(gr, assignedVid);
                if (assignedItem != null) {
                    throw new MultitenancyManagementException(
                            Lang.get("services.mt.tenant.existeditem.save.fail", assignedItem.getName()));
                }
            }

            return !haveAssignedInv && !haveAssignedBr;
        } catch (Throwable t) {
            throw new MultitenancyManagementException(t);
        }
    }
}
