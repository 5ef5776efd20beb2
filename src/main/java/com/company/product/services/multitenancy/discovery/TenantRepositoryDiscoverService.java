/*
 * Copies backup repositories from the master side into a tenant and keeps those tenant copies in
 * step with their masters. assignRepositories turns a request's ADD and DELETE entries into
 * repository sets and expands federated repositories to their members. It then splits the result
 * into removals, new copies and updates of copies the tenant already holds, running each phase
 * under RunAsClosure.runAsSystem with the tenant uuid. New copies get their transporter hosts and
 * federated parent resolved through masterTenantVid, the master is linked to the tenant, and an
 * asynchronous discovery is requested for them. syncToRelatedTenant repeats the add, remove and
 * update phases for one repository when an attaching-finished event arrives, and removeReference
 * detaches the repositories of a tenant being removed.
 */
package com.company.product.services.multitenancy.discovery;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.event.BackupRepositoryAttachingFinishEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.integration.AssignToTenantAware;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoriesResponse;
import com.company.product.services.multitenancy.discovery.call.AssignRepositoryTenantsRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implements AssignToTenantAware so tenant removal reaches removeReference; apart from injected
 * collaborators it holds no fields, so each call keeps its working state in locals.
 */
@Service
public class TenantRepositoryDiscoverService implements AssignToTenantAware {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private BackupService backupService;

    /**
     * Receives the message keys and arguments for each step, plus the throwables caught inside the
     * per-item loops.
     */
    @Autowired
    @Qualifier(value = "AlerterTenantDiscovery")
    private Alerter alerter;

    @Autowired
    private EventService eventService;

    @PostConstruct
    private void init() {

        eventService.addListenersForInstance(this);
    }

    @Override
    public void removeReference(Tenant tenant) throws GenericServiceException {

        // Remote tenants are skipped and their repositories left as they are.
        if (tenant.isRemoteTenant()) {
            return;
        }

        // Clears the tenant field on each repository the backup service reports for this tenant
        // and saves them as one list; any failure, runtime errors included, is wrapped in
        // GenericServiceException.
        try {
            List<BackupRepository> backupRepositories = backupService.getRepositoriesByTenant(tenant);
            backupRepositories.forEach(br -> br.setTenant(null));
            gr.save(backupRepositories);

        } catch (Throwable t) {
            throw new GenericServiceException(t);
        }
    }

    /**
     * Phases run in a fixed order: unassign, add new, update existing, then refresh the new
     * copies. Names that could not be added or removed come back in the response instead of
     * failing the call; only a Throwable escaping a phase aborts, wrapped in
     * HypervisorDiscoveryServiceException after an error message.
     */
    public AssignRepositoriesResponse assignRepositories(AssignRepositoryTenantsRequest request) throws HypervisorDiscoveryServiceException {

        try {

            Tenant tenant = gr.reattach(request.getTenant());
            List<BackupRepositoryDto> repositories = request.getRepositories();

            alerter.l7info("services.mt.assigned.repository.start", tenant.getUuid());

            //list of items that assigned
            List<BackupRepository> assignedItems = repositories.stream().filter(val -> BackupRepositoryDto.ACTION.ADD.equals(val.getAction()))
                    .map(val -> gr.get(BackupRepository.class, val.getId())).collect(Collectors.toList());

            // The id list is mutable and grows at each added member, so a member reached through
            // two federated parents, or also listed on its own, is appended once.
            List<Long> assignedItemIds = assignedItems.stream().map(BackupRepository::getId).collect(Collectors.toList());

            List<BackupRepository> assignedChildItems = new ArrayList<>();

            // Example: ADD F (federated, members 5 and 6) and ADD 6 gives ids [F, 6]; only 5 is
            // appended, so the list becomes F, 6, 5.
            for (BackupRepository assignItem : assignedItems) {
                if (assignItem.isFederatedRepository()) {
                    List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(assignItem);
                    for (BackupRepository member : members) {
                        if (!assignedItemIds.contains(member.getId())) {
                            assignedChildItems.add(member);
                            assignedItemIds.add(member.getId());
                        }
                    }
                }
            }

            assignedItems.addAll(assignedChildItems);
            // Federated repositories go first so their tenant copies are saved before member
            // copies look them up by masterTenantVid in copyMasterToLocalTenant; newItems and
            // updates inherit this order.
            sortOrderByFederatedRepositoryFirst(assignedItems);

            alerter.l7info("services.mt.repositories.list.assigned", InventoryTypeService.toVid(tenant), assignedItems
                    .stream().map(InventoryTypeService::toVid).collect(Collectors.joining(", ")));

            // list of items that needs to be removed
            List<BackupRepository> deleteItems = repositories.stream().filter(val -> BackupRepositoryDto.ACTION.DELETE.equals(val.getAction()))
                    .map(val -> gr.get(BackupRepository.class, val.getId())).collect(Collectors.toList());

            List<Long> deleteItemIds = deleteItems.stream().map(BackupRepository::getId).collect(Collectors.toList());

            List<BackupRepository> deleteChildItems = new ArrayList<>();

            // Deletions are expanded the same way, so removing a federated repository also removes
            // its members.
            for (BackupRepository deleteItem : deleteItems) {
                if (deleteItem.isFederatedRepository()) {
                    List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(deleteItem);
                    for (BackupRepository member : members) {
                        if (!deleteItemIds.contains(member.getId())) {
                            deleteChildItems.add(member);
                            deleteItemIds.add(member.getId());
                        }
                    }
                }
            }

            deleteItems.addAll(deleteChildItems);
            // Delete wins over add: anything in the expanded delete set is dropped from the
            // assigned list. Example: ADD F with members 5 and 6 plus DELETE 6 leaves F and 5.
            assignedItems.removeIf(repo -> deleteItemIds.contains(repo.getId()));

            alerter.l7info("services.mt.repositories.list.assigned", InventoryTypeService.toVid(tenant), assignedItems
                    .stream().map(InventoryTypeService::toVid).collect(Collectors.joining(", ")));

            // old repositories previously assigned before
            List<BackupRepository> oldItems = gr.get(BackupRepository.class, getIds(tenant.getUuid()));
            // oldItems are the master repositories whose ids getIds parses from the
            // masterTenantVid of the tenant's copies, so they are the ones assigned before this
            // call.
            alerter.l7info("services.mt.repositories.old.list.assigned", oldItems.stream()
                    .map(InventoryTypeService::toVid).collect(Collectors.joining(", ")));

            // split assigned items into already known and new ones
            Map<Long, BackupRepository> collect = oldItems.stream().collect(Collectors.toMap(BackupRepository::getId, x -> x));
            // The map keyed by master id classes each assigned repository as an update when the
            // tenant already has a copy, otherwise as new; Collectors.toMap throws
            // IllegalStateException on a repeated id, which the outer catch wraps.
            List<BackupRepository> updates = new ArrayList<>(assignedItems.size());
            List<BackupRepository> newItems = new ArrayList<>(assignedItems.size());

            // updates receive the entry taken from oldItems, newItems the assigned instance
            // itself.
            if (CollectionUtils.isNotNullAndNotEmpty(assignedItems)) {
                assignedItems.forEach(i -> {
                    BackupRepository br = collect.get(i.getId());
                    if (collect.containsKey(i.getId())) {
                        updates.add(br);
                    } else {
                        newItems.add(i);
                    }
                });
            }

            // handle removed items
            List<String> failedUnassignedItems = handleUnassignedItems(deleteItems, tenant.getUuid());

            // handle add new item in assigned items
            List<String> failedNewItems = handleAssignedNewItems(newItems, tenant.getUuid());

            // handle update of items already present in the tenant
            handleUpdateOldAssignedItems(updates, tenant.getUuid());

            alerter.l7info("services.mt.assigned.repository.end", tenant.getUuid());

            // Builds the vid list for refreshAfterAssigning from the new items, leaving out any
            // value listed in failedNewItems.
            List<String> refreshVids = new ArrayList<>();
            for (BackupRepository brMaster : newItems) {
                if (!failedNewItems.contains(InventoryTypeService.toVid(brMaster))) {
                    refreshVids.add(InventoryTypeService.toVid(brMaster));
                }
            }

            refreshAfterAssigning(refreshVids, tenant.getUuid());

            // Updates are not reported; their per-item failures are only logged.
            return new AssignRepositoriesResponse().setFailedNewItems(failedNewItems).setFailedUnassignedItems(failedUnassignedItems);

        } catch (Throwable t) {
            // Any Throwable, Error included, is logged under one key without arguments and
            // rethrown wrapped.
            alerter.l7error("services.mt.assigned.repository.error");
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Stable in-place sort: federated repositories (score 1) move ahead of the others (score 0).
     * For br1 plain and br2 federated the comparator returns 1 - 0 = 1, so br2 comes first; equal
     * scores return 0 and List.sort keeps their existing order.
     */
    private void sortOrderByFederatedRepositoryFirst(List<BackupRepository> repositories) {
        //to sort order federated repository first
        //1 means true to put that first using repo2 > repo1 to sorting order ascending
        repositories.sort((br1, br2) -> {

            int pointBr1 = br1.isFederatedRepository() ? 1 : 0;
            int pointBr2 = br2.isFederatedRepository() ? 1 : 0;
            return pointBr2 - pointBr1;
        });
    }

    /**
     * Copies current master fields onto the tenant's existing copies. Masters are cloned outside
     * the run-as block and keyed by master vid; inside it each copy is found by masterTenantVid,
     * updated and saved. A failure on one item is logged and the loop moves on, and the finish
     * message is logged even when the list is empty.
     */
    private void handleUpdateOldAssignedItems(List<BackupRepository> updates, String tenantUuid) throws Exception {

        if (CollectionUtils.isNotNullAndNotEmpty(updates)) {

            // Clones carry transporter hosts as id-only stubs; the id is enough to rebuild the
            // master host vid used to find the tenant's host below.
            Map<String, BackupRepository> maps = updates.stream().collect(Collectors.toMap(InventoryTypeService::toVid, this::cloneBackupRepositoryForUpdate));
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    Set<String> maserVids = maps.keySet();
                    for (String masterVid : maserVids) {
                        try {
                            BackupRepository masterBr = maps.get(masterVid);
                            if (masterBr == null) {
                                alerter.l7warn("services.mt.updated.old.assigned.repository.found.no.master.entity", masterVid);
                                continue;
                            }
                            BackupRepository item = gr.getSingleByAttribute(BackupRepository.class, null, "masterTenantVid", masterVid);
                            if (item == null) {
                                alerter.l7warn("services.mt.updated.old.assigned.repository.found.no.local.entity", masterBr.getName(), masterVid);
                                continue;
                            }
                            // Stats and maintenance info are merged only when the copy already has
                            // them; a copy without them stays without.
                            item.updateItem(masterBr);
                            if (item.getStats() != null) {
                                item.getStats().updateItem(masterBr.getStats());
                            }
                            if (item.getMaintenanceInfo() != null) {
                                item.getMaintenanceInfo().updateItem(masterBr.getMaintenanceInfo());
                            }
                            // A transporter host is filled in only when the copy has none, so an
                            // existing tenant-side host is not replaced here.
                            if (masterBr.getTransporterHost() != null
                                    && masterBr.getTransporterHost().getId() != null
                                    && item.getTransporterHost() == null) {

                                // Finds the tenant's host whose masterTenantVid matches the master
                                // host's vid; a null result leaves the field null.
                                TransporterHost tranLocal = gr.getSingleByAttribute(TransporterHost.class, null,
                                        "masterTenantVid", InventoryTypeService.toVid(masterBr.getTransporterHost()));
                                item.setTransporterHost(tranLocal);
                            }

                            if (masterBr.getTransporterHostDesired() != null
                                    && masterBr.getTransporterHostDesired().getId() != null
                                    && item.getTransporterHostDesired() == null) {

                                TransporterHost tranLocal = gr.getSingleByAttribute(TransporterHost.class, null,
                                        "masterTenantVid", InventoryTypeService.toVid(masterBr.getTransporterHostDesired()));
                                item.setTransporterHostDesired(tranLocal);
                            }

                            // A member's parent id is translated from the master id to the id of
                            // the tenant's copy of that parent, found by the parent's master vid;
                            // for non-members the member state is reset.
                            if (masterBr.isFederatedRepositoryMember()) {
                                BackupRepository tenantFederatedRepo = gr.getSingleByAttribute(BackupRepository.class, null,
                                        "masterTenantVid", InventoryTypeService.toVid(InventoryTypeService.getTypeInfo(BackupRepository.class), masterBr.getFederatedRepositoryId()));
                                item.setFederatedRepositoryId(tenantFederatedRepo.getId());
                            } else {
                                item.resetFederatedRepositoryMemberState();
                            }
                            gr.save(item);
                            alerter.l7info("services.mt.updated.old.assigned.repository.successfully", item.getName(), masterVid);

                        } catch (Throwable t) {
                            // Logged at info level with the master's name when it is in the map;
                            // the throwable itself goes to alerter.error.
                            alerter.l7info("services.mt.updated.old.assigned.repository.failed", maps.get(masterVid) != null ? maps.get(masterVid).getName() : null, masterVid);
                            alerter.error(t);
                        }
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);
        }

        alerter.l7info("services.mt.updated.old.assigned.repository.finish", tenantUuid);
    }

    /**
     * Refuses new items already assigned to another tenant, returning their names, and copies the
     * rest into the tenant. An empty input logs nothing and returns an empty list. Copy failures
     * inside copyMasterToLocalTenant are logged there and never reach the returned list.
     */
    private List<String> handleAssignedNewItems(List<BackupRepository> newItems, String tenantUuid) throws Exception {
        List<String> failedItems = new ArrayList<>(newItems.size());
        if (CollectionUtils.isNotNullAndNotEmpty(newItems)) {
            alerter.l7info("services.mt.assigned.new.repository.start", tenantUuid);

            List<BackupRepository> shortList = new ArrayList<>(newItems.size());
            Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
            // Ids held by tenants other than this one; a match means the master is taken, so the
            // item is refused by name and not copied.
            List<Long> ids = backupService.getOtherTenantAssignedRepositoryIds(tenant.getId());
            for (BackupRepository brMaster : newItems) {
                if (ids.contains(brMaster.getId())) {
                    failedItems.add(brMaster.getName());
                } else {
                    shortList.add(brMaster);
                }
            }
            copyMasterToLocalTenant(shortList, tenantUuid);

            alerter.l7info("services.mt.assigned.new.repository.finish", tenantUuid);
        }
        return failedItems;

    }

    /**
     * Removes the tenant's copies of the given master repositories and clears each master's tenant
     * link, returning the names that could not be removed. The vid list is logged before the empty
     * check, so an empty call still writes that message.
     */
    private List<String> handleUnassignedItems(List<BackupRepository> unassignedItems, String tenantUuid) throws Exception {

        List<String> failedUnassignedItems = new ArrayList<>();
        List<String> deletedItemList = unassignedItems.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
        alerter.l7info("services.mt.repositories.list.unassigned", tenantUuid, String.join(", ", deletedItemList));

        if (CollectionUtils.isNullOrEmpty(deletedItemList)) {
            return failedUnassignedItems;
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() {

                if (CollectionUtils.isNotNullAndNotEmpty(deletedItemList)) {
                    // Selects the tenant's copies whose masterTenantVid is in the list; masters
                    // without a copy are simply absent from the result.
                    Filter filter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, deletedItemList));
                    List<BackupRepository> deleteList = gr.getList(BackupRepository.class, filter).getList();
                    // Same federated-first order as assignment, so a federated copy is handled
                    // before its members.
                    sortOrderByFederatedRepositoryFirst(deleteList);
                    for (BackupRepository br : deleteList) {
                        try {

                            // A null from reattach skips the copy without reporting it as failed.
                            br = gr.reattach(br);
                            if (br == null) {
                                // Has been removed
                                continue;
                            }
                            // canRemove can veto; a vetoed copy is reported by name and its master
                            // keeps the tenant link.
                            OperationCheckResponse operationCheckResponse = backupService.canRemove(br);
                            if (!operationCheckResponse.isCanProceed()) {
                                failedUnassignedItems.add(br.getName());
                                continue;
                            }
                            // Removed synchronously with destroy false, so the master link is
                            // cleared only after remove returns; if remove throws, the link stays
                            // and the name is reported.
                            RemoveBackupRepositoryRequest request = new RemoveBackupRepositoryRequest().setBackupRepository(br).setDestroy(false);

                            request.setAsync(false);

                            alerter.l7info("services.mt.removed.old.assigned.repository.start", br.getName(), br.getMasterTenantVid());
                            backupService.remove(request);

                            // The master id is parsed back out of the copy's masterTenantVid.
                            updateRepoReference(InventoryTypeService.getIdFromVid(br.getMasterTenantVid()), tenantUuid, false);
                            alerter.l7info("services.mt.removed.old.assigned.repository.successfully", br.getName(), br.getMasterTenantVid());

                        } catch (Throwable t) {
                            alerter.l7info("services.mt.removed.old.assigned.repository.failed", br.getName(), br.getMasterTenantVid());
                            alerter.error(t);
                            failedUnassignedItems.add(br.getName());
                        }
                    }
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
        alerter.l7info("services.mt.removed.old.assigned.repository.finish", tenantUuid);
        return failedUnassignedItems;
    }

    /**
     * Returns master ids parsed from masterTenantVid of every repository read inside the run-as
     * block for this tenant; repositories without a master vid are skipped. The cast to T is
     * unchecked, and the caller receives a List<Long>.
     */
    private List<Long> getIds(String tenantUuid) throws Exception {
        return new RunAsClosure() {
            @Override
            public <T> T execute() {
                List<BackupRepository> all = gr.getAll(BackupRepository.class);
                return (T) all.stream().filter(t -> t.getMasterTenantVid() != null)
                        .map(t -> InventoryTypeService.getIdFromVid(t.getMasterTenantVid())).collect(Collectors.toList());
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Sets or clears the tenant link on a master repository by id and saves it. It runs in its own
     * run-as block with a fixed argument rather than tenantUuid, and is called from inside the
     * tenant blocks of copyMasterToLocalTenant and handleUnassignedItems.
     */
    private void updateRepoReference(Long id, String tenantUuid, boolean assigned) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupRepository backupRepository = gr.get(BackupRepository.class, id);
                String key = assigned ? "services.mt.update.repo.reference" : "services.mt.removed.repo.reference";
                if (assigned) {
                    backupRepository.setTenant(gr.getByUuid(Tenant.class, tenantUuid));
                } else {
                    backupRepository.setTenant(null);
                }
                gr.save(backupRepository);
                alerter.l7info(key, backupRepository.getName(), InventoryTypeService.toVid(backupRepository), tenantUuid);
                return null;
            }
        }.runAsSystem("0");
    }

    /**
     * Two stages: outside the run-as block each master is cloned and its transporter host vids are
     * recorded by master vid; inside it, for the tenant, each clone gets tenant-side hosts and its
     * federated parent, is saved, and its master is linked to the tenant.
     */
    private void copyMasterToLocalTenant(List<BackupRepository> backupRepositories, String tenantUuid) throws Exception {

        List<BackupRepository> backupRepositoriesList = new ArrayList<>(backupRepositories.size());
        Map<String, String> repoTransporterHost = new HashMap<>();
        Map<String, String> repoTransporterHostDesired = new HashMap<>();

        // Host vids are captured from the master objects here, because inside the tenant block the
        // hosts are looked up only by that master vid.
        for (BackupRepository brMaster : backupRepositories) {
            BackupRepository backupRepository = cloneBasicBackupRepository(brMaster);
            if (brMaster.getTransporterHost() != null) {
                repoTransporterHost.put(InventoryTypeService.toVid(brMaster), InventoryTypeService.toVid(brMaster.getTransporterHost()));
            }

            if (brMaster.getTransporterHostDesired() != null) {
                repoTransporterHostDesired.put(InventoryTypeService.toVid(brMaster), InventoryTypeService.toVid(brMaster.getTransporterHostDesired()));
            }
            backupRepositoriesList.add(backupRepository);
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() {
                for (BackupRepository br : backupRepositoriesList) {
                    try {

                        // The maps were keyed by toVid(brMaster); this lookup relies on the clone
                        // carrying that same vid as masterTenantVid, as passed to cloneInstance.
                        String repoMasterVid = br.getMasterTenantVid();
                        if (repoTransporterHost.get(repoMasterVid) != null) {
                            String tranMasterVid = repoTransporterHost.get(repoMasterVid);
                            TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", tranMasterVid);
                            br.setTransporterHost(th);
                        }

                        if (repoTransporterHostDesired.get(repoMasterVid) != null) {
                            String tranDesiredMasterVid = repoTransporterHostDesired.get(repoMasterVid);
                            TransporterHost th = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", tranDesiredMasterVid);
                            br.setTransporterHostDesired(th);
                        }

                        // The parent lookup needs the parent's copy to exist already, which the
                        // federated-first order of the input provides.
                        if (br.isFederatedRepositoryMember()) {
                            BackupRepository tenantFederatedRepo = gr.getSingleByAttribute(BackupRepository.class, null,
                                    "masterTenantVid", InventoryTypeService.toVid(InventoryTypeService.getTypeInfo(BackupRepository.class), br.getFederatedRepositoryId()));
                            br.setFederatedRepositoryId(tenantFederatedRepo.getId());
                        } else {
                            br.resetFederatedRepositoryMemberState();
                        }

                        gr.save(br);
                        // The master is linked only after the copy is saved; if either step
                        // throws, the item is logged and skipped but added to no failure list.
                        updateRepoReference(InventoryTypeService.getIdFromVid(br.getMasterTenantVid()), tenantUuid, true);
                        alerter.l7info("services.mt.assigned.new.repository.successfully", br.getName(), br.getMasterTenantVid());
                    } catch (Throwable t) {
                        alerter.l7error("services.mt.assigned.new.repository.failed", br.getName(), br.getMasterTenantVid());
                        alerter.error(t);
                    }
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Starts a discovery for each tenant copy whose masterTenantVid is listed. Requests are
     * asynchronous, full with refresh as fallback, skipped when a lock cannot be taken, and marked
     * as user-initiated. Every error, per item or overall, is only logged, so the caller's result
     * does not depend on discovery.
     */
    private void refreshAfterAssigning(List<String> masterVids, String tenantUuid) {
        if (CollectionUtils.isNullOrEmpty(masterVids)) {
            return;
        }

        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    Filter filter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN, masterVids));
                    List<BackupRepository> list = gr.getList(BackupRepository.class, filter).getList();
                    for (BackupRepository br : list) {
                        try {

                            DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest().setBr(br).setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL).setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH);
                            discoveryRequest.setAsync(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
                            backupService.discover(discoveryRequest);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Update clone: the basic clone plus transporter hosts replaced by new objects holding only
     * the master host ids.
     */
    private BackupRepository cloneBackupRepositoryForUpdate(BackupRepository br) {

        BackupRepository backupRepository = cloneBasicBackupRepository(br);

        if (br.getTransporterHost() != null) {
            backupRepository.setTransporterHost(new TransporterHost().setId(br.getTransporterHost().getId()));
        }

        if (br.getTransporterHostDesired() != null) {
            backupRepository.setTransporterHostDesired(new TransporterHost().setId(br.getTransporterHostDesired().getId()));
        }
        return backupRepository;
    }

    /**
     * Clones the repository with its master vid, then replaces stats, maintenance info and state
     * info with their own cloneInstance results when present; maintenance info is cloned with a
     * null argument.
     */
    private BackupRepository cloneBasicBackupRepository(BackupRepository br) {

        BackupRepository backupRepository = (BackupRepository) br.cloneInstance(InventoryTypeService.toVid(br));
        BackupRepositoryStats brStats = br.getStats();
        if (brStats != null) {
            BackupRepositoryStats brs = brStats.cloneInstance();
            backupRepository.setStats(brs);
        }

        BackupRepositoryMaintenanceInfo brMaintenanceInfo = br.getMaintenanceInfo();
        if (brMaintenanceInfo !=null){
            BackupRepositoryMaintenanceInfo backupRepositoryMaintenanceInfo = brMaintenanceInfo.cloneInstance(null);
            backupRepository.setMaintenanceInfo(backupRepositoryMaintenanceInfo);

        }
        StateInfo si = br.getStateInfo();
        if (si != null) {
            StateInfo stateInfo = si.cloneInstance();
            backupRepository.setStateInfo(stateInfo);
        }
        return backupRepository;
    }

    /**
     * Runs after a repository finishes attaching; any failure is logged and does not propagate out
     * of the listener.
     */
    @EventListener
    private void onBackupRepositoryAttachingFinishEvent(BackupRepositoryAttachingFinishEvent event) {
        try {
            syncToRelatedTenant(event.getBr());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Pushes one repository's current state to the tenant it belongs to; nothing happens when it
     * has no tenant or multitenancy mode is off. For a federated repository the member sets on
     * both sides are compared: members the tenant lacks are copied and refreshed, members only the
     * tenant has are unassigned, and matching ones are updated together with the repository.
     */
    public void syncToRelatedTenant(BackupRepository br) throws HypervisorDiscoveryServiceException {
        try {
            if (br.getTenant() == null
                    || !MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return;
            }
            List<BackupRepository> updatedRepositories = new ArrayList<>();

            Tenant tenant = gr.reattach(br.getTenant());
            updatedRepositories.add(br);

            if (br.isFederatedRepository()) {
                List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(br);
                List<BackupRepository> newItems = new ArrayList<>();
                List<BackupRepository> removedItems = new ArrayList<>();

                // Read in a new read context under the tenant run-as: the master vids of the
                // members of the tenant's copy of br.
                List<String> tenantMemberVidList = new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() throws BackupServiceException {
                                BackupRepository localTenantBr = gr.getSingleByAttribute(BackupRepository.class, null, "masterTenantVid", InventoryTypeService.toVid(br));
                                return (T) backupService.getAllFederatedRepositoryMember(localTenantBr).stream().map(BackupRepository::getMasterTenantVid).collect(Collectors.toList());
                            }
                        });
                    }
                }.runAsSystem(tenant.getUuid());

                // Example: master members A and B, tenant members B and C: B is updated and taken
                // out of the list, A is new, and C is left over for removal.
                members.forEach(member -> {
                    String brVid = InventoryTypeService.toVid(member);
                    if (tenantMemberVidList.contains(brVid)) {
                        updatedRepositories.add(member);
                        tenantMemberVidList.remove(brVid);
                    } else {
                        newItems.add(member);
                    }
                });

                // tenantMemberVidList now only holds members that must be removed in tenant
                tenantMemberVidList.forEach(vid -> {
                    // Each leftover vid is turned back into a master repository using the id part
                    // from InventoryTypeService.fromVid.
                    BackupRepository unassignedBr = gr.get(BackupRepository.class, InventoryTypeService.fromVid(vid).getTwo());
                    removedItems.add(unassignedBr);
                });

                if (!newItems.isEmpty()) {
                    List<String> failedNewItems = handleAssignedNewItems(newItems, tenant.getUuid());
                    List<String> refreshVidList = new ArrayList<>();
                    for (BackupRepository newItem : newItems) {
                        if (!failedNewItems.contains(InventoryTypeService.toVid(newItem))) {
                            refreshVidList.add(InventoryTypeService.toVid(newItem));
                        }
                    }
                    refreshAfterAssigning(refreshVidList, tenant.getUuid());
                }
                if (!removedItems.isEmpty()) {
                    // will ignore fail response unassigned items
                    handleUnassignedItems(removedItems, tenant.getUuid());
                }
            }

            // Runs for non-federated repositories too, where the list holds only br.
            handleUpdateOldAssignedItems(updatedRepositories, tenant.getUuid());

        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
