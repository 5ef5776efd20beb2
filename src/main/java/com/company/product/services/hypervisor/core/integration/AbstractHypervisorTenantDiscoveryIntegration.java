/*
 * Mirrors hypervisor inventory that a master tenant assigns to a local tenant into local copies,
 * and keeps the tenant's stored inventory JSON current. Assigning resolves each discovered node's
 * vid to a "/"-joined path chain, bulk-loads the master items named in the chains, builds
 * TreeNodeDto trees of clones and saves them as system inside the tenant through subclass hooks.
 * The JSON maps the hypervisor type value to a list of NodeUtils node maps. Each rewrite of it
 * waits until the reference is unlocked, locks it exclusively, re-parses, edits and re-serialises.
 * Refreshing a discovery item recomputes its nodes and reruns assignment in refresh mode.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.call.RemoveDiscoveryItemRequest;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.hypervisor.core.dto.DeletedAssignedItem;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.multitenancy.core.call.InventoryTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.RefreshInventoryTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantInventoryReference;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no mutable state of its own besides the injected services; data lives in entities reached
 * through gr and in the tenant's inventory JSON, whose writers coordinate through the lock
 * service.
 */
public abstract class AbstractHypervisorTenantDiscoveryIntegration implements HypervisorTenantDiscoveryIntegration {

    /**
     * Attribute on local tenant entities holding the vid of the master-tenant item they were
     * copied from. Every lookup of a local copy by master vid goes through it, and a null value
     * here is what marks an item as local-only rather than assigned.
     */
    public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    @Autowired
    @Qualifier("AlerterTenantDiscovery")
    protected Alerter alerter;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    private IctService ictService;

    @Autowired
    protected MonitoringService monitoringService;

    @Autowired
    protected JobService jobService;
    @Autowired
    protected NetworkMappingService networkMappingService;

    @Autowired
    private MultitenancyFencingService multitenancyFencingService;

    /**
     * Its value is also the key of this hypervisor's node list inside the tenant's inventory JSON
     * map, so each subclass reads and replaces only its own entry, apart from
     * cleanupInvalidInventoryNodes, which filters every list in the map.
     */
    protected abstract CommonConstants.HvType getHvType();
    /**
     * Entity class of the local discovery item copy; saveTrees, generateEvent and
     * getInventoryVidInUsedExcludeVm query it by master vid.
     */
    protected abstract Class getDiscoverItemClass();
    /**
     * Entity class for virtual machines, used for local copies looked up by master vid and for the
     * master VM loaded by id in removeVmOutOfMaster.
     */
    protected abstract Class getVirtualMachineClass();

    /**
     * Finds the local copy of a master item of the given class by its master vid, querying inside
     * the tenant as system; the other lookups on this column treat a null result as "no copy
     * exists".
     */
    protected Identifiable getItem(final String masterVid, final Class clazz, String tenantUuid) throws Exception {

        return (Identifiable) new RunAsClosure() {

            @Override
            public <T> T execute() {
                return (T) gr.getSingleByAttribute(clazz, null,
                        COLUMN_MASTER_TENANT_VID, masterVid);
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Persists one tenant's assign result. It optionally removes local discovery items that are no
     * longer assigned, then saves or updates each top-level tree's discovery item and walks its
     * children against the matching old tree. Last, it runs postProcessForDI with the raw discover
     * node whose top root vid is that item's master vid. discoverNodes must already carry top root
     * vids, which getChains writes.
     */
    protected void saveTrees(List<TreeNodeDto> trees, List<TreeNodeDto> oldTrees, List discoverNodes, final String tenantUuid,
                             boolean isRefreshFromMaster) throws Exception {
        // Extract master inventory vids from input
        alerter.l7info("services.mt.assign.inventory.sync", tenantUuid, discoverNodes);
        alerter.l7info("services.mt.assign.inventory.sync.new", trees);
        alerter.l7info("services.mt.assign.inventory.sync.old", oldTrees);
        // Each top-level tree vid is the first segment of a chain and is compared with discovery
        // item master vids below; this list decides which local discovery items survive.
        final List vids = trees.stream().map(TreeNodeDto::getVid).collect(Collectors.toList());

        // Skipped on refresh because refreshInventory passes only the nodes of a single discovery
        // item; running the removal then would delete every other assigned discovery item of the
        // tenant.
        if (!isRefreshFromMaster) {
            // Delete local discovery items that are no longer assigned
            new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    List<FilterCriterion> criteria = new ArrayList<>();
                    // With no trees, every discovery item that carries a master vid matches and is
                    // removed, which is what unassigning everything looks like; the NOT_NULL test
                    // keeps local-only items out.
                    if (CollectionUtils.isNullOrEmpty(vids)) {
                        FilterCriterion typeFilter = FilterCriterion.create(COLUMN_MASTER_TENANT_VID, FilterCriterion.TYPE.NOT_NULL);
                        criteria.add(typeFilter);
                    } else {
                        // Otherwise an item is removed when its master vid is absent from the
                        // current tree vids, e.g. vids [A] removes the copies of B and C.
                        FilterCriterion typeFilter = FilterCriterion.create(COLUMN_MASTER_TENANT_VID, FilterCriterion.TYPE.NIN, vids);
                        criteria.add(typeFilter);
                    }
                    ListResult list = gr.getList(getDiscoverItemClass(), Filter.create(criteria));
                    if (CollectionUtils.isNotNullAndNotEmpty(list.getList())) {
                        for (Object di : list.getList()) {
                            // Lets a subclass clear entities that depend on the discovery item
                            // before the item itself is removed.
                            removeDependentItemsInside((DiscoveryItem) di);
                            hypervisorDiscoveryService.remove(new RemoveDiscoveryItemRequest((DiscoveryItem) di,
                                    false, false));
                        }
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);
        }

        for (TreeNodeDto tree : trees) {
            // Save or update keyed on master vid: an existing copy absorbs the tree node's data
            // through updateItem, otherwise the cloned node itself is saved as a new local entity.
            DiscoveryItem di = (DiscoveryItem) new RunAsClosure() {

                @Override
                public <T> T execute() {
                    // Save or update
                    Object oldDiscoveryItem = gr.getSingleByAttribute(getDiscoverItemClass(), null,
                            COLUMN_MASTER_TENANT_VID, ((CanAssignToTenant) tree.getNode()).getMasterTenantVid());
                    return (T) gr.save(oldDiscoveryItem != null ? ((CanAssignToTenant) oldDiscoveryItem).updateItem(tree.getNode())
                            : (DiscoveryItem) tree.getNode());
                }
            }.runAsSystem(tenantUuid);
            // The tree now holds the saved entity instead of the clone, so processingNode and
            // postProcessForDI work with the persisted discovery item.
            tree.setNode(di);
            scanForDI(di, tenantUuid);
            // The old tree is matched on top-level vid; without a match every child is processed
            // with a null old node, so nothing under it is deleted as stale.
            Optional<TreeNodeDto> first = oldTrees.stream().filter(oldTree -> oldTree.getVid().equals(tree.getVid())).findFirst();
            TreeNodeDto oldTree = first.isPresent() ? first.get() : null;
            for (TreeNodeDto child : tree.getChildren()) {
                TreeNodeDto oldChild = oldTree != null ? lookupTree(child.getVid(), oldTree.getChildren()) : null;
                saveRelevantInfo(tree, child, oldChild, tenantUuid);
            }
            // Picks the first raw discover node whose top root vid equals this item's master vid;
            // postProcessForDI receives null when none matches.
            String diMasterVid = ((CanAssignToTenant) di).getMasterTenantVid();
            Map diNode = (Map)discoverNodes.stream()
                    .filter(node -> NodeUtils.getTopRootVid((Map) node).equals(diMasterVid)).findFirst()
                    .orElse(null);
            postProcessForDI(di, tenantUuid, diNode);
        }
    }

    /**
     * Default no-op hook run just before each unassigned discovery item is removed in saveTrees.
     */
    protected void removeDependentItemsInside(DiscoveryItem di) throws Exception {
        // EMPTY
    }

    /**
     * Default no-op hook run after each discovery item is saved, before its children are
     * processed.
     */
    protected void scanForDI(DiscoveryItem item, String tenantUuid) throws Exception {
        //EMPTY
    }

    /**
     * Default no-op hook run last for each saved discovery item; diNode may be null.
     */
    protected void postProcessForDI(DiscoveryItem item, String tenantUuid, Map diNode) throws Exception {
        //EMPTY
    }

    /**
     * Depth-first walk over one branch: the node is handled first, then each child paired with the
     * same-vid child of oldNode, and finally each old child that no longer appears anywhere under
     * root is deleted. Because the check spans the whole root tree, a vid that moved to another
     * parent inside the same discovery item is kept. Example: old children A and B; if the new
     * tree still holds B somewhere, nothing is deleted, otherwise deleteNode(B) runs.
     */
    protected void saveRelevantInfo(TreeNodeDto root, TreeNodeDto node, TreeNodeDto oldNode, final String tenantUuid)
            throws Exception {
        // process for node
        processingNode(node, oldNode, tenantUuid);
        if (!CollectionUtils.isNullOrEmpty(node.getChildren())) {
            for (TreeNodeDto subChild : node.getChildren()) {
                // Set before recursing so that processingNode of the child can reach its parent.
                subChild.setParentNode(node);
                TreeNodeDto oldSubChild = oldNode != null ?  lookupTree(subChild.getVid(), oldNode.getChildren()) : null;
                saveRelevantInfo(root, subChild, oldSubChild, tenantUuid);
            }
        }
        if (oldNode != null && CollectionUtils.isNotNullAndNotEmpty(oldNode.getChildren())) {
            for (TreeNodeDto subOldChild : oldNode.getChildren()) {
                if (!isExistNode(root, subOldChild.getVid())) {
                    // Only the vid of a vanished old child is handed to deleteNode; that old
                    // child's own descendants are not visited here.
                    deleteNode(subOldChild.getVid(), tenantUuid);
                }
            }
        }
    }

    /**
     * Subclass hook that creates or updates the local entity for one tree node; oldNode is the
     * same-vid node from the previous assignment, or null.
     */
    protected abstract void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid)
            throws Exception;

    /**
     * Subclass hook that removes the local copy matching the given master vid.
     */
    protected abstract void deleteNode(String vid, String tenantUuid) throws Exception;

    /**
     * Returns the first tree with the given vid, or null for a null, empty or non-matching list.
     */
    protected TreeNodeDto lookupTree(String vid, List<TreeNodeDto> trees) {
        if (CollectionUtils.isNullOrEmpty(trees)) {
            return null;
        }
        Optional<TreeNodeDto> first = trees.stream().filter(tree -> vid.equals(tree.getVid())).findFirst();
        return first.isPresent() ? first.get() : null;
    }

    /**
     * Depth-first search that includes the root itself and stops at the first hit.
     */
    protected Boolean isExistNode(TreeNodeDto tree, String vid) {
        if (tree.getVid().equals(vid)) {
            return true;
        }
        Boolean isExist = false;
        if (tree.getChildren() != null) {
            for (TreeNodeDto node : tree.getChildren()) {
                isExist = isExistNode(node, vid);
                if (isExist) {
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * Turns each node's vid into one chain string "p0/p1/.../vid" from its physical inventory path
     * in the given view, and records the chain's first segment as the top root vid on the matching
     * top-level node. Nodes without a usable path are dropped by getChainPathsValid, so the result
     * can be shorter than nodes. Any failure is logged and rethrown unchanged.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<String> getChains(List nodes, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws Exception {
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return new ArrayList<>();
        }
        try {
            final List<NamePathDto> chains = getChainPathsValid(nodes, viewType);

            for (NamePathDto item : chains) {
                if (item.getPath().length > 1) {
                    String path = item.getPath()[0];
                    StringBuilder builder = new StringBuilder(path);
                    // The separator decision uses only whether the first segment ends with "/".
                    // Examples: ["r/", "/dc"], ["r", "dc"] and ["r/", "dc"] all give "r/dc".
                    boolean isEndWithSeperator = path.endsWith("/");
                    //construct path
                    for (int i = 1; i < item.getPath().length; i++) {
                        path = item.getPath()[i];
                        if (isEndWithSeperator && path.startsWith("/")) {
                            builder.append(path.substring(1));
                        } else if (!isEndWithSeperator && !path.startsWith("/")) {
                            builder.append("/").append(path);
                        } else {
                            builder.append(path);
                        }
                        // Later segments are blanked because only element 0 is read afterwards;
                        // the NamePathDto array is changed in place.
                        item.getPath()[i] = "";
                    }
                    // Example: path ["r", "dc"] with vid X gives "r/dc/X".
                    item.getPath()[0] = builder.toString() + "/" + item.getVid();
                } else {
                    // A single-segment path ["r"] with vid X gives "r/X".
                    item.getPath()[0] = item.getPath()[0] + "/" + item.getVid();
                }
                // Everything before the first "/" is taken as the top root vid, e.g. "r" for
                // "r/dc/X"; the appended "/" + vid guarantees a "/" is present.
                String topRootVid = item.getPath()[0].substring(0, item.getPath()[0].indexOf("/"));
                // Only top-level entries of nodes are searched, so nested children receive no top
                // root vid here.
                setTopRootVidToNode(topRootVid, item.getVid(), nodes);
            }
            return chains.stream().map(item -> item.getPath()[0]).collect(Collectors.toList());
        } catch (Throwable t) {
            alerter.l7error("services.mt.assigned.error.at.get.path");
            throw t;
        }
    }

    /**
     * Gathers every vid that appears in any chain segment or anywhere in the node trees, then
     * loads them all at once into a map keyed by vid. Example: chain "r/dc/X" plus node X with
     * child Y yields r, dc, X and Y. Vids whose items cannot be loaded are missing from the map.
     */
    protected Map<String, Identifiable> getMaps(List<String> chains, List nodes) {
        final Set<String> allVids = new HashSet<>();
        chains.forEach(path -> {
            if (!path.contains("/")) {
                allVids.add(path);
            } else {
                // StringUtils.split treats runs of "/" as one separator and drops empty tokens.
                allVids.addAll(Arrays.asList(StringUtils.split(path, "/")));
            }
        });
        if (nodes != null) {
            extractVidsFromNodes(nodes, allVids);
        }
        return buildMaps(allVids);
    }

    /**
     * Merges chains into one tree per distinct first segment. A chain without "/" becomes a
     * childless root unless a tree with that vid already exists; longer chains descend into an
     * existing root or start a new tree. Example: "r/a/X" then "r/a/Y" give r → a → {X, Y}. Each
     * tree node carries a clone of its master item from maps, or no item when maps lacks the vid,
     * as with the empty maps used for old trees.
     */
    protected List<TreeNodeDto> buildTrees(Map<String, Identifiable> maps,
                                           List<String> chains) throws Exception {
        List<TreeNodeDto> trees = new ArrayList<>();
        for (String path : chains) {
            if (!path.contains("/")) {
                boolean found = false;
                for (TreeNodeDto tree : trees) {
                    if (tree.getVid().equals(path)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }
                TreeNodeDto tree = new TreeNodeDto().setVid(path).setChildren(
                        new ArrayList<>());
                if (maps.get(path) != null)
                    tree.setNode(((CanAssignToTenant) maps.get(path)).cloneInstance(path));
                trees.add(tree);
            } else {
                List<String> listPath = Arrays.asList(StringUtils.split(path, "/"));
                TreeNodeDto treeExistedBefore = getTreeExistedBefore(trees, listPath.get(0));
                if (treeExistedBefore != null) {
                    lookupAndAddToTree(treeExistedBefore, listPath, maps);
                } else {
                    trees.add(createNewTree(listPath, maps));
                }
            }
        }
        return trees;
    }

    /**
     * Grafts the children recorded in each discover node below the tree node with the same vid,
     * found by a depth-first search over all trees. Chains end at a node's own vid, so this is
     * what adds the selected descendants. Nodes without children, or whose vid is in no tree, are
     * skipped.
     */
    protected void addDiscoverNodesToTree(List<TreeNodeDto> trees,
                                          List discoverNodes, Map<String, Identifiable> maps) {
        if (discoverNodes == null) {
            return;
        }
        for (Object node : discoverNodes) {
            Map mapNode = (Map) node;
            if (CollectionUtils.isNullOrEmpty(NodeUtils.getChildren(mapNode))) {
                continue;
            }
            String vid = NodeUtils.getVid(mapNode);
            TreeNodeDto treeNodeDto = null;
            for (TreeNodeDto tree : trees) {
                treeNodeDto = lookupNodeWithVid(tree, vid);
                if (treeNodeDto != null) {
                    break;
                }
            }
            if (treeNodeDto != null) {
                addToSubTree(treeNodeDto, mapNode, maps);
            }
        }
    }

    /**
     * Merges the master item into the given local item with updateItem and saves the result inside
     * the tenant, returning the saved instance.
     */
    protected <T extends CanAssignToTenant> T saveItem(final T item, final Identifiable masterItem, final String tenantUuid)
            throws Exception {
        return (T) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.save(item.updateItem(masterItem));
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * The name/value arguments are passed through unchanged to gr.removeByAttribute, which runs
     * inside the tenant as system.
     */
    protected void removeByParentObject(final Class clazz, final String tenantUuid,
                                            final Object... attrNameValuePairs) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                gr.removeByAttribute(clazz, null, attrNameValuePairs);
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * A network copy may be deleted only when the general checks pass and no network mapping
     * references its vid; the mapping lookup runs only after the other checks succeed.
     */
    protected boolean isNetworkReadyForDeleting(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) throws Exception {
        return isVidReadyForDeleting(item, removingParent, tenantUuid) && !this.networkMappingService.containsReferencesTo(InventoryTypeService.toVid(item));
    }

    /**
     * Default: monitoring never blocks deletion; subclasses override this.
     */
    protected boolean isFreeOfMonitored(Identifiable item) throws Exception {
        return true;
    }

    /**
     * Default: no other usage blocks deletion; subclasses override this.
     */
    protected boolean isFreeOfOthers(Identifiable item) throws Exception {
        return true;
    }

    /**
     * Checks run left to right and stop at the first false, so a local-only item is rejected, with
     * a warning when a parent is being removed, before any job, monitoring or transporter lookup.
     */
    protected boolean isVidReadyForDeleting(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) throws Exception {
        return isAssignedItem(item, removingParent) && isFreeOfJobs(item) && isFreeOfMonitored(item) && isFreeOfOthers(item)
                && isFreeFromVmAgentOnNodes(item) && isFreeIoFilterDaemon(item);
    }

    /**
     * Default: no IO filter daemon blocks deletion.
     */
    protected boolean isFreeIoFilterDaemon(final Identifiable item) {
        return true;
    }

    /**
     * Loads every job and asks the job service, one job at a time, whether it references the
     * item's vid in current or schedule info; the first referencing job makes the item not free.
     * With no jobs the item counts as free.
     */
    private boolean isFreeOfJobs(Identifiable item) throws Exception {
        String vid = InventoryTypeService.toVid(item);
        List<Job> jobs = gr.getAll(Job.class);
        for (Job job : jobs) {
            CheckJobContainsReferencesRequest checkRequest = new CheckJobContainsReferencesRequest().
                    setJob(job).setVid(vid).setIncludeCurrentInfo(true).setIncludeScheduleInfo(true).setFilter(Job.FILTER_TYPE.ALL)
                    .setCallback(null);
            CheckJobContainsReferencesResponse checkResponse = jobService.checkJobContainsReferences(checkRequest);
            if (checkResponse.isContainsReferences()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Warns, as master system, that a child copy could not be unassigned because it is in use,
     * naming the local and master vids of child and parent plus the tenant. Without a parent
     * nothing is logged; a failure while logging is reported and not thrown.
     */
    protected void logChildItemDeletedFailed(final CanAssignToTenant localItem, final CanAssignToTenant parentItem,
            final String tenantUuid) {
        try {
            if (parentItem != null) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        alerter.l7warn("services.mt.cannot.unassign.child.item.in.used", InventoryTypeService.toVid(localItem), localItem
                                .getMasterTenantVid(), InventoryTypeService.toVid(parentItem), parentItem.getMasterTenantVid(), tenantUuid);
                        return null;
                    }
                }.runAsMasterSystem();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removal callback for deleteList: returns null when the item was removed and the item itself
     * when removal threw, so callers can collect what was left behind. The log names the parent
     * when the removal came from removing that parent, and otherwise reports an unassignment.
     */
    protected Identifiable removeLocalItem(Identifiable localItem, CanAssignToTenant removingParent,
            String tenantUuid) {
        try {
            gr.remove(localItem);
            if (removingParent != null) {
                alerter.l7info("services.tenant.item.be.removed.by.parent.removed" ,localItem.getName(),
                        InventoryTypeService.toVid(localItem), ((CanAssignToTenant) localItem).getMasterTenantVid(),
                        InventoryTypeService.toVid(removingParent), removingParent.getMasterTenantVid());
            } else {
                alerter.l7info("services.tenant.item.be.removed.by.unassigned", localItem.getName(),
                        InventoryTypeService.toVid(localItem), ((CanAssignToTenant) localItem).getMasterTenantVid());
            }
            return null;
        } catch (Exception e) {
            alerter.error(e);
            return localItem;
        }
    }

    /**
     * Deletes the local copy of one master item through the supplied callback, inside the tenant;
     * when no copy exists nothing happens. If the callback reports failures, one warning names the
     * first failed item.
     */
    protected void deleteItem(final String masterVid, String tenantUuid, final Class clazz,
                                  Function<DeletedAssignedItem, Identifiable> function) throws Exception {
        List<Identifiable> itemsDeletedFailed = (List<Identifiable>) new RunAsClosure() {

            @Override
            public <T> T execute() {
                Identifiable vm = (Identifiable) gr
                                .getSingleByAttribute(clazz, null, COLUMN_MASTER_TENANT_VID, masterVid);
                return vm != null ? (T) deleteList(Arrays.asList(vm), null, tenantUuid,
                        function) : null;
            }
        }.runAsSystem(tenantUuid);
        if (CollectionUtils.isNotNullAndNotEmpty(itemsDeletedFailed)) {
            alerter.l7warn("services.mt.cannot.unassign.item.in.used", itemsDeletedFailed.get(0).getName(), masterVid, tenantUuid);
        }
    }


    /**
     * Applies function to each item wrapped with the parent and tenant; a non-null return marks an
     * item that could not be deleted. Results keep the items' order, and an empty list means every
     * item was deleted.
     */
    protected List<Identifiable> deleteList(List<? extends Identifiable> items, CanAssignToTenant removingParent,
           String tenantUuid, Function<DeletedAssignedItem, Identifiable> function) {
        List<Identifiable> itemsCannotDeleted = new ArrayList<>();
        items.stream().forEach(item -> {
            Identifiable deletedReturned = function.apply(new DeletedAssignedItem(item, removingParent, tenantUuid));
            if (deletedReturned != null) {
                itemsCannotDeleted.add(deletedReturned);
            }
        });
        return itemsCannotDeleted;
    }

    /**
     * Items with a null master vid are skipped, so only assigned copies can match; the first match
     * wins.
     */
    protected <T extends CanAssignToTenant> Optional<T> findOldOne(List<T> list, final String masterVid) {
        return list.stream().filter(o ->
                o.getMasterTenantVid() != null && masterVid.equals(o.getMasterTenantVid())).findFirst();
    }

    /**
     * Returns assigned copies whose master vid is absent from vids, e.g. copies of A and B plus a
     * local item with vids [A] gives only B's copy; local-only items are never returned.
     */
    protected <T extends CanAssignToTenant> List<T> findRemoves(List<T> list, final List<String> vids) {
        return list.stream().filter(o ->
                o.getMasterTenantVid() != null && !vids.contains(o.getMasterTenantVid())).collect(Collectors.toList());
    }

    /**
     * View used for the path lookup both in the assign flow and in filterNodes.
     */
    protected abstract ApiConstants.INVENTORY_VIEW_TYPE getViewType();

    /**
     * Subclass hook run on the instance updateVm returned, after each local VM refresh.
     */
    protected abstract void scanForVm(VirtualMachine vm, String tenantUuid) throws Exception;

    /**
     * Subclass refresh of one local VM copy; the returned instance is the one scanned next.
     */
    protected abstract VirtualMachine updateVm(VirtualMachine item, String tenantUuid) throws Exception;

    /**
     * Marks the local VM copy of masterVid inaccessible and saves it; a missing copy is ignored
     * and a failure is logged under key rather than thrown, since it is called from an error
     * handler.
     */
    protected void setVmInAccessible(final String masterVid, final String tenantUuid, String key) {
        try {
            new RunAsClosure() {

                @Override
                public <T> T execute() {
                    VirtualMachine reattach = (VirtualMachine) gr.getSingleByAttribute(getVirtualMachineClass(), null,
                                                    COLUMN_MASTER_TENANT_VID, masterVid);
                    if (reattach != null) {
                        reattach.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                        gr.save(reattach);
                    }
                    return null;
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.l7error(key, masterVid, tenantUuid);
        }
    }

    /**
     * Default: no extra VM vids are reported to getVmVidInUsedIn.
     */
    protected List<String> getVmVidInUsedInOtherPlaces() {
        return new ArrayList<>();
    }

    /**
     * Keeps, in their original order, only nodes whose vid resolves to a non-empty path in this
     * subclass's view; a null or empty input yields a new empty list.
     */
    @Override
    public List filterNodes(List nodes) throws Exception {
        if (CollectionUtils.isNullOrEmpty(nodes)) {
            return new ArrayList();
        }
        final List<NamePathDto> chains = getChainPathsValid(nodes, getViewType());
        return (List)nodes.stream().filter(node -> {
            String vid = NodeUtils.getVid((Map) node);
            return chains.stream().filter(chain -> chain.getVid().equals(vid)).findFirst().isPresent();
        }).collect(Collectors.toList());
    }

    /**
     * Entry point for assigning. It builds new trees holding master item clones, builds old trees
     * from the previous nodes with vids only, lets the subclass clean other local data, saves the
     * trees and finally reruns ICT. Cleanup errors are only logged so saving still happens; other
     * failures are logged and wrapped in HypervisorTenantDiscoveryIntegrationException.
     */
    @Override
    public void assignInventoryToLocalTenant(InventoryTenantDiscoveryRequest request)
            throws HypervisorTenantDiscoveryIntegrationException {
        try {
            final Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", request.getTenantUuid());
            final TenantInventoryReference tenantInventoryReference = tenant.getTenantInventoryReference();

            // Logs the stored JSON with all spaces and newlines removed, or an empty string when
            // nothing is stored.
            alerter.l7info("services.mt.assign.inventory.sync.before", request.getTenantUuid(), tenantInventoryReference.getJsonInventories() != null ? tenantInventoryReference.getJsonInventories().trim().replaceAll(" ", "").replaceAll("\n", "") : "");

            // getChains also writes the top root vid onto each request node, and saveTrees later
            // uses it to find the node belonging to a saved discovery item.
            List<String> newChains = getChains(request.getDiscoverNodes(), getViewType());

            final Map<String, Identifiable> maps = getMaps(newChains, request.getDiscoverNodes());
            final List<TreeNodeDto> trees = buildTrees(maps, newChains);
            addDiscoverNodesToTree(trees, request.getDiscoverNodes(), maps);

            List<String> oldChains = getChains(request.getOldDiscoverNodes(), getViewType());
            // Old trees get empty maps and so carry vids only, which is all saveRelevantInfo needs
            // to match old nodes and delete stale ones.
            List<TreeNodeDto> oldTrees = buildTrees(new HashMap<>(), oldChains);
            addDiscoverNodesToTree(oldTrees, request.getOldDiscoverNodes(), new HashMap<>());

            // Clean other inventory data
            try {
                cleanTenantInventoryData(trees, request.getTenantUuid());
            } catch (Throwable t) {
                alerter.error(t);
            }
            // The request built by refreshInventory sets isRefreshFromMaster, which skips removing
            // unlisted discovery items.
            saveTrees(trees, oldTrees, request.getDiscoverNodes(), request.getTenantUuid(), request.isRefreshFromMaster());
            onIctChanges(request.getTenantUuid());
        } catch (Throwable t) {
            alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * Collects master vids of the given VMs whose local copies are in use in the tenant: as source
     * or target of a job object, through the monitoring or other-places hooks, or as a VM agent
     * transporter. Example: master vids [M1, M2] with copies L1 and L2, where only L1 is a job
     * source, gives {M1}. All sources feed one set, so duplicates collapse.
     */
    @Override
    public Set<String> getVmVidInUsedIn(List masterVmVids, String tenantUuid) throws Exception {
        return (Set<String>) new RunAsClosure() {
            @Override
            public <T> T execute() {
                Set<String> results = new HashSet<>();
                // Extract local vm vids
                Filter vmFilter = Filter.create(FilterCriterion
                        .create(COLUMN_MASTER_TENANT_VID, FilterCriterion.TYPE.IN, masterVmVids));
                List<VirtualMachine> list = gr.getList(getVirtualMachineClass(), vmFilter).getList();
                // Local vids of the copies; job objects are matched on these, and each match is
                // mapped back to its copy's master vid.
                List tenantVids = list.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());

                // Extract jobs vids
                FilterCriterion sourceFilter = FilterCriterion.create("sourceVid", FilterCriterion.TYPE.IN, tenantVids);
                FilterCriterion targetFilter = FilterCriterion.create("targetVid", FilterCriterion.TYPE.IN, tenantVids);
                // A job object matches when either its source or its target is one of the local VM
                // vids.
                Filter joFilter = Filter.create(new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(new FilterCriterion[]{sourceFilter, targetFilter}));
                List<JobObject> objects = gr.getList(JobObject.class, joFilter).getList();
                if (objects != null) {
                    objects.stream().forEach(o -> {
                        if (o.getSourceVid() != null) {
                            VirtualMachine vmSource = list.stream().filter(vm -> InventoryTypeService.toVid(vm).equals(o.getSourceVid())).findFirst()
                                    .orElse(null);
                            if (vmSource != null) {
                                String masterTenantVid = ((CanAssignToTenant) vmSource).getMasterTenantVid();
                                if (masterTenantVid != null) {
                                    results.add(masterTenantVid);
                                }
                            }
                        }
                        if (o.getTargetVid() != null) {
                            VirtualMachine vmTarget = list.stream().filter(vm -> InventoryTypeService.toVid(vm).equals(o.getTargetVid())).findFirst()
                                    .orElse(null);
                            if (vmTarget != null) {
                                String masterTenantVid = ((CanAssignToTenant) vmTarget).getMasterTenantVid();
                                if (masterTenantVid != null) {
                                    results.add(masterTenantVid);
                                }
                            }
                        }
                    });
                }

                // Extract monitoring
                results.addAll(getVmVidInUsedByMonitoring(tenantVids));

                // In other places
                results.addAll(getVmVidInUsedInOtherPlaces());

                // VM agent on nodes
                results.addAll(getVmVidIsVmAgentInUsedOnNodes(list));

                return (T) results;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Counts as assigned when the item implements CanAssignToTenant and has a master vid.
     * Otherwise it is local data; the warning is logged only while a parent is being removed,
     * since that means local data sits inside an assigned container.
     */
    private boolean isAssignedItem(Identifiable item, CanAssignToTenant removingParent) {
        if (CanAssignToTenant.class.isAssignableFrom(item.getClass())
                && ((CanAssignToTenant) item).getMasterTenantVid() != null) {
            return true;
        }
        if (removingParent != null) {
            alerter.l7warn("services.tenant.local.data.inside.assigned.container", item.getName(), InventoryTypeService.toVid(item),
                    InventoryTypeService.toVid(removingParent), removingParent.getMasterTenantVid());
        }
        return false;
    }

    /**
     * Each VM is refreshed on its own, so one failure does not stop the rest.
     */
    private void updateLocalsVms(List<VirtualMachine> localVms, String tenantUuid) {
        for (VirtualMachine vm : localVms) {
            updateLocalVirtualMachine(vm, ((CanAssignToTenant) vm).getMasterTenantVid(), tenantUuid);
        }
    }

    /**
     * On success the refreshed VM is scanned and logged; any failure is logged and the copy marked
     * inaccessible instead of being rethrown.
     */
    private void updateLocalVirtualMachine(VirtualMachine virtualMachine, String vmMasterVid, String tenantUuid) {
        try {
            virtualMachine = updateVm(virtualMachine, tenantUuid);
            scanForVm(virtualMachine, tenantUuid);
            alerter.l7info("services.mt.assigned.successfully.at.virtual.machine", vmMasterVid, tenantUuid);
        } catch (Throwable t) {
            alerter.l7error("services.mt.assigned.error.at.virtual.machine", vmMasterVid, tenantUuid);
            setVmInAccessible(vmMasterVid, tenantUuid, "services.mt.error.at.virtual.machine.set.inaccessible");
        }
    }

    /**
     * Asks the inventory node service for the physical paths of all node vids in one call and
     * keeps results with at least one segment and a non-empty first segment; vids without such a
     * path drop out here.
     */
    private List<NamePathDto> getChainPathsValid(List nodes, ApiConstants.INVENTORY_VIEW_TYPE viewType)
            throws Exception {
        List<String> vidList = (List<String>) nodes.stream()
                .map(node -> NodeUtils.getVid((Map) node))
                .collect(Collectors.toList());
        CollectInventoryPathRequest pathRequest =
                new CollectInventoryPathRequest(viewType, ApiConstants.INVENTORY_PATH_TYPE.PHYSICAL,
                        vidList.toArray(new String[0]), true);
        NamePathDto[] chains = inventoryNodeService.getPaths(pathRequest);
        return Arrays.stream(chains).filter(c -> (c.getPath().length > 0) &&
                (StringUtils.isNotEmpty(c.getPath()[0])))
                .collect(Collectors.toList());
    }

    /**
     * Adds each node's vid and, recursively, every descendant's vid to allVids.
     */
    private void extractVidsFromNodes(List nodes, Set<String> allVids) {
        for (Object node : nodes) {
            Map mapNode = (Map) node;
            allVids.add(NodeUtils.getVid(mapNode));
            if (CollectionUtils.isNotNullAndNotEmpty(NodeUtils.getChildren(mapNode))) {
                extractVidsFromNodes(NodeUtils.getChildren(mapNode), allVids);
            }
        }
    }

    /**
     * Groups ids by entity class taken from each vid's type info, runs one "id IN" query per class
     * and keys every loaded item by its recomputed vid. Example: two vids of one type and one of
     * another give two queries. Vids whose items are not found are missing from the result.
     */
    private Map<String, Identifiable> buildMaps(Set<String> vids) {
        Map<Class, List> maps = new HashMap();
        vids.stream().forEach(vid -> {
            TypeInfo typeInfoFromVid = InventoryTypeService.getTypeInfoFromVid(vid);
            if (!maps.containsKey(typeInfoFromVid.getClazz())) {
                List<Long> ids = new ArrayList<>();
                maps.put(typeInfoFromVid.getClazz(), ids);
            }
            maps.get(typeInfoFromVid.getClazz()).add(InventoryTypeService.fromVid(vid).getTwo());
        });

        ArrayList<FilterCriterion> criteria = new ArrayList<>();
        FilterCriterion typeFilter = FilterCriterion.create("id", FilterCriterion.TYPE.IN);
        criteria.add(typeFilter);
        Map<String, Identifiable> result = new HashMap<>();
        for (Class clazz : maps.keySet()) {
            // The single criterion is reused for every class, with its values replaced before each
            // query.
            criteria.get(0).setValues(maps.get(clazz));
            List<Identifiable> list = gr.getList(clazz, Filter.create(criteria)).getList();
            list.stream().forEach(item -> {
                result.put(InventoryTypeService.toVid(item), item);
            });
        }
        return result;
    }

    /**
     * Copies the discover node's children recursively below tree, each as a new TreeNodeDto
     * holding a clone of its master item when maps has one; they are appended after any existing
     * children.
     */
    private void addToSubTree(TreeNodeDto tree, Map node, Map<String, Identifiable> maps) {
        List children = NodeUtils.getChildren(node);
        if (CollectionUtils.isNullOrEmpty(children)) {
            return;
        }
        for (Object child : children) {
            Map childNode = (Map) child;
            String vid = NodeUtils.getVid(childNode);
            Identifiable item = maps.get(vid);

            TreeNodeDto subTree = new TreeNodeDto().setVid(vid).setChildren(new ArrayList<>());
            if (maps.get(vid) != null) {
                subTree.setNode(((CanAssignToTenant) maps.get(vid)).cloneInstance(vid));
            }
            addToSubTree(subTree, childNode, maps);
            tree.getChildren().add(subTree);
        }
    }

    /**
     * Only top-level nodes are compared, and the first match receives the value.
     */
    private void setTopRootVidToNode(String topRootVid, String vid, List nodes) {
        for (Object node : nodes) {
            Map mapNode = (Map) node;
            if (vid.equals(NodeUtils.getVid(mapNode))) {
                NodeUtils.setTopRootVid(mapNode, topRootVid);
                break;
            }
        }
    }

    /**
     * Depth-first search returning the first node with vid, or null; children are iterated without
     * a null check, and every TreeNodeDto built in this class is given a list.
     */
    private TreeNodeDto lookupNodeWithVid(TreeNodeDto treeNodeDto, String vid) {
        if (treeNodeDto.getVid().equals(vid)) {
            return treeNodeDto;
        }
        for (TreeNodeDto subTree : treeNodeDto.getChildren()) {
            TreeNodeDto subTree1 = lookupNodeWithVid(subTree, vid);
            if (subTree1 != null) {
                return subTree1;
            }
        }
        return null;
    }

    /**
     * node already matches the first segment of listPath. If node has no children, the rest of the
     * path is appended as a new chain; otherwise the walk descends into the child matching the
     * next segment or adds a new subtree for the rest. An empty remainder adds nothing.
     */
    private void lookupAndAddToTree(TreeNodeDto node, List<String> listPath, Map<String, Identifiable> maps)
            throws Exception {
        List<String> subList = listPath.subList(1, listPath.size());
        if (CollectionUtils.isNullOrEmpty(node.getChildren())) {
            addToTree(node, subList, maps);
        } else {
            if (subList.isEmpty()) {
                return;
            }
            TreeNodeDto treeExistedBefore = getTreeExistedBefore(node.getChildren(), subList.get(0));
            if (treeExistedBefore != null) {
                lookupAndAddToTree(treeExistedBefore, subList, maps);
            } else {
                node.getChildren().add(createNewTree(subList, maps));
            }
        }
    }

    /**
     * Builds a new branch for listPath: the first segment becomes the root, holding a clone of its
     * master item or null, passed through processNodeInfo; the rest is attached as a single chain.
     */
    private TreeNodeDto createNewTree(List<String> listPath, Map<String, Identifiable> maps) throws Exception {
        Identifiable node = maps.get(listPath.get(0)) != null ? ((CanAssignToTenant) maps
                .get(listPath.get(0))).cloneInstance(listPath.get(0)) : null;
        processNodeInfo(node);
        TreeNodeDto tree = new TreeNodeDto().setNode(node).setVid(listPath.get(0)).setChildren(new ArrayList<>());
        addToTree(tree, listPath.subList(1, listPath.size()), maps);
        return tree;
    }

    /**
     * Appends listPath below node as a linear chain, one child per segment, e.g. [a, X] gives node
     * → a → X.
     */
    private void addToTree(TreeNodeDto node, List<String> listPath, Map<String, Identifiable> maps) {
        if (listPath.size() > 0) {
            TreeNodeDto childNode = new TreeNodeDto().setVid(listPath.get(0)).setChildren(new ArrayList<>());
            if (maps.get(listPath.get(0)) != null)
                childNode.setNode(((CanAssignToTenant) maps.get(listPath.get(0)))
                        .cloneInstance(listPath.get(0)));
            node.getChildren().add(childNode);
            addToTree(childNode, listPath.subList(1, listPath.size()), maps);
        }
    }

    /**
     * Default no-op; only roots created by createNewTree pass through it, and the item may be
     * null.
     */
    protected void processNodeInfo(Identifiable node) throws Exception {
    }

    /**
     * Compares against the text before the first "/" of path; segments produced by split contain
     * no "/", so the whole segment is used.
     */
    private TreeNodeDto getTreeExistedBefore(List<TreeNodeDto> trees, String path) {
        String vid = StringUtils.split(path, "/")[0];
        for (TreeNodeDto tree : trees) {
            if (tree.getVid().equals(vid)) {
                return tree;
            }
        }
        return null;
    }

    /**
     * Subclass hook run before the trees are saved; the caller only logs its errors.
     */
    protected abstract void cleanTenantInventoryData(List<TreeNodeDto> trees, String tenantUuid) throws Exception;

    /**
     * Reruns ICT as system in the tenant, monitorings first and then all jobs. A job failure is
     * logged on its own, a monitoring failure skips the job run, and neither reaches the caller.
     */
    private void onIctChanges(String tenantUuid) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                try {
                    ictService.runIctOnMonitorings(new RunIctOnMonitoringRequest(IctService.REASON
                            .AFTER_HYPERVISOR_DISCOVERY, getHvType(), false));
                    try {
                        ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                getHvType()));
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Removes a VM from the master tenant and from the tenant's stored nodes. The master VM is
     * loaded by the id inside vid and, only if it is a VirtualMachine, deleted. The vid is then
     * stripped from this tenant's nodes under an exclusive lock and from other tenants' exclude
     * vids. Failures are logged and swallowed; the lock is released in finally and is still null
     * when the failure came before locking.
     */
    @Override
    public void removeVmOutOfMaster(RemoveVirtualMachineInMasterRequest request) throws Exception {
        alerter.l7info("services.mt.remove.virtual.machine.in.master.start", request.getVid(), request.getTenantUuid());

        LockResult lock = null;
        String tenantUuid = request.getTenantUuid();
        String vid = request.getVid();
        try {
            Long id = InventoryTypeService.getIdFromVid(vid);
            Object vm = gr.get(getVirtualMachineClass(), id);
            if (vm instanceof VirtualMachine) {
                // Delete vm in master
                deleteVmMaster((VirtualMachine) vm);
                TenantInventoryReference tIR = (gr.getByUuid(Tenant.class,
                                tenantUuid)).getTenantInventoryReference();
                waitTo(tIR);
                lock = lockExclusively(tIR, toLockOwner(Lang.get("services.mt.remove.new.vid", vid,
                                tenantUuid)), LockingConstants.LOCK_REASON.REFRESH);
                List nodes = getNodes(tIR);
                NodeUtils.removeVidFrom(vid, nodes);

                // The whole map is re-parsed and only this hypervisor type's entry replaced, so
                // other types' node lists are written back as they were.
                LinkedTreeMap map = getMap(tIR);
                map.put(getHvType().getValue(), nodes);
                tIR.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
                this.gr.save(tIR);

                // Runs while this tenant's reference is still locked; each other tenant's
                // reference is locked separately inside updateExcludeVid.
                removeVidFromExcludeVidsForOtherTenants(request.getTenantUuid(), vid);

                alerter.l7info("services.mt.remove.virtual.machine.in.master.successfully", request.getVid(),
                        request.getTenantUuid());
            }
        } catch (Throwable t) {
            alerter.error(t);
            return;
        } finally {
            this.lockService.unlock(lock);
        }
    }

    /**
     * Refreshes the local copies of the given master VMs: finds them by master vid as system in
     * the tenant and updates each one. A per-VM failure only marks that VM inaccessible; any other
     * failure is logged, wrapped and thrown.
     */
    @Override
    public void refreshVms(List<String> vids, String tenantUuid) throws HypervisorTenantDiscoveryIntegrationException {
        try {
            alerter.l7info("services.mt.refresh.vms.in.master.start", String.join(", ", vids), tenantUuid);
            // Find local tenant vms by their master vids
            List<VirtualMachine> vms = (List<VirtualMachine>) new RunAsClosure() {
                @Override
                public <T> T execute() {
                    Filter filter = Filter.create(FilterCriterion.create(COLUMN_MASTER_TENANT_VID,
                                            FilterCriterion.TYPE.IN, vids));
                    return (T) gr.getList(getVirtualMachineClass(), filter).getList();
                }
            }.runAsSystem(tenantUuid);

            // Refresh inventory
            if (CollectionUtils.isNotNullAndNotEmpty(vms)) {
                updateLocalsVms(vms, tenantUuid);
            }
            alerter.l7info("services.mt.refresh.vms.in.master.successfully", String.join(", ", vids), tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * Refresh entry point for one assigned discovery item. It returns at once when the tenant has
     * no copy of it. Otherwise it locks the tenant's reference, recomputes that item's nodes,
     * removes invalid nodes, saves the JSON, changes the copy's state and emits an event with the
     * seconds spent. Failures are logged and wrapped, and the lock is released in finally.
     */
    @Override
    public void refreshInventory(final RefreshInventoryTenantRequest request)
            throws HypervisorTenantDiscoveryIntegrationException {
        // Generate event
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        LockResult lock = null;
        try {
            // Container is updated at master tenant
            // Find AssignedDiscoveryItem at Local tenant is assigned from master tenant
            final Object item = new RunAsClosure() {
                @Override
                public <T> T execute() {
                    return (T) gr.getSingleByAttribute(AssignedDiscoveryItem.class, null,
                            COLUMN_MASTER_TENANT_VID, request.getDiscoverItemMasterVid());
                }
            }.runAsSystem(request.getTenantUuid());
            // Without a local copy there is nothing to refresh, and no lock is taken.
            if (item == null) {
                return;
            }
            String discoverItemMasterVid = request.getDiscoverItemMasterVid();
            String tenantUuid = request.getTenantUuid();

            final Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
            TenantInventoryReference tenantInventoryReference = tenant.getTenantInventoryReference();
            // waitTo blocks until the reference is no longer locked; the entity is then reattached
            // and locked separately before it is changed.
            waitTo(tenantInventoryReference);
            tenantInventoryReference = gr.reattach(tenantInventoryReference);
            lock = lockExclusively(tenantInventoryReference, toLockOwner(Lang.get("services.mt.refresh.inventory",
                    discoverItemMasterVid, tenantUuid)), LockingConstants.LOCK_REASON.REFRESH);
            // Nodes are changed in memory and written back through the full map only when this
            // type has nodes; an empty or missing list goes straight to the state change.
            List allNodes = getNodes(tenantInventoryReference);
            if (CollectionUtils.isNotNullAndNotEmpty(allNodes)) {
                // Refresh
                refreshInventory(discoverItemMasterVid, allNodes, tenantUuid);
                LinkedTreeMap map = getMap(tenantInventoryReference);
                map.put(getHvType().getValue(), allNodes);
                // clean before save
                cleanupInvalidInventoryNodes(map);
                tenantInventoryReference.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
                // Save again
                this.gr.save(tenantInventoryReference);
            }
            // Need to change state of DI at local tenant
            new RunAsClosure() {
                // Runs after the JSON save, inside the tenant; the copy is reattached, its state
                // changed and the change flushed at once.
                @Override
                public <T> T execute() {
                    Identifiable reattach = gr.reattach((Identifiable) item);
                    ((AssignedDiscoveryItem) reattach).changeState(false, false, null);
                    gr.saveAndFlush(reattach);
                    return null;
                }
            }.runAsSystem(tenantUuid);
            // Seconds.secondsBetween counts whole seconds, e.g. 3.7 s of work gives 3.
            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            generateEvent(discoverItemMasterVid, tenantUuid,
                    Seconds.secondsBetween(startDate, finishDate).getSeconds());
        } catch (Throwable t) {
            alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        } finally {
            lockService.unlock(lock);
        }

    }

    /**
     * Records a newly assigned master vid: first inserts it into this tenant's nodes below
     * parentVidInMaster, then adds it as an exclude vid for the first other tenant where that
     * update succeeds. Failures are wrapped without being logged here.
     */
    @Override
    public void updateAssignedVid(UpdateAssignedVidRequest request) throws HypervisorTenantDiscoveryIntegrationException {
        // Update info to container
        try {
            insertIntoReference(request.getTenantUuid(), request.getMasterVid(), request.getParentVidInMaster());
            addExcludeVidForOtherTenants(request.getTenantUuid(), request.getMasterVid(), request.getParentVidInMaster());
        } catch (Throwable t) {
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * Drops every node of one discovery item, matched by top root vid, from the tenant's stored
     * nodes and, when transporter host vids are given, removes those hosts from the tenant. The
     * reference, and in that case the tenant too, are locked in one request. The method runs in a
     * transaction rolled back on any throwable, which is rethrown wrapped.
     */
    @Override
    @Transactional(rollbackFor = Throwable.class)
    public void removeDiReferenceOutOf(RemoveDiOutOfLocalTenantRequest request)
            throws HypervisorTenantDiscoveryIntegrationException {
        alerter.l7info("services.mt.remove.assigned.di.in.reference.start", request.getVid(), request.getTenantUuid());

        String discoverItemMasterVid = request.getVid();
        String tenantUuid = request.getTenantUuid();

        LockContainer lockContainer = null;
        try {
            Tenant tenant = this.gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
            TenantInventoryReference tenantInventoryReference = tenant.getTenantInventoryReference();
            waitTo(tenantInventoryReference);
            tenantInventoryReference = this.gr.reattach(tenantInventoryReference);
            // The LinkedList keeps the reference's lock request ahead of the tenant's.
            List<LockRequest> lockRequests = new LinkedList<>();
            String lockOwner = Lang.get("services.mt.remove.assigned.di.in.reference",
                    discoverItemMasterVid, String.join(", ", request.getTransporterHostMasterVid()), tenantUuid);
            lockRequests.add(LockRequest.exclusive(tenantInventoryReference, toLockOwner(lockOwner), true,
                    LockingConstants.LOCK_REASON.EDIT));
            if (CollectionUtils.isNotNullAndNotEmpty(request.getTransporterHostMasterVid())) {
                lockRequests.add(LockRequest.exclusive(tenant, toLockOwner(lockOwner), true,
                        LockingConstants.LOCK_REASON.EDIT));
            }
            lockContainer = this.lockService.lock(lockRequests, null);
            // Both locks are requested in one call and asserted before any node or host is
            // changed.
            LockUtils.assertLocked(lockContainer);

            // An empty or missing node list only logs a warning; transporter hosts are still
            // processed afterwards.
            List allNodes = getNodes(tenantInventoryReference);
            if (CollectionUtils.isNullOrEmpty(allNodes)) {
                alerter.l7warn("services.mt.remove.empty.assigned.di.in.reference", request.getVid(), request.getTenantUuid());
            } else {
                // Update again
                List newNodes = ((List<Map>) allNodes).stream().filter(node ->
                        !discoverItemMasterVid.equals(NodeUtils.getTopRootVid(node)))
                        .collect(Collectors.toList());
                LinkedTreeMap map = getMap(tenantInventoryReference);
                map.put(getHvType().getValue(), newNodes);
                tenantInventoryReference.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
                // Save again
                this.gr.save(tenantInventoryReference);
            }
            if (CollectionUtils.isNotNullAndNotEmpty(request.getTransporterHostMasterVid())) {
                // Keeps hosts whose vid is not listed, e.g. hosts H1 and H2 with [H2] requested
                // leaves [H1].
                List<TransporterHost> collect = this.gr.reattach(tenant.getTransporterHosts())
                        .stream().filter(t -> !request.getTransporterHostMasterVid().contains(InventoryTypeService.toVid(t)))
                        .collect(Collectors.toList());
                tenant.setTransporterHosts(collect);
                this.gr.save(tenant);
            }
            alerter.l7info("services.mt.remove.assigned.di.in.reference.successfully",
                        request.getVid(), request.getTenantUuid());
        } catch (Throwable t) {
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        } finally {
            this.lockService.unlock(lockContainer);
        }
    }

    /**
     * Default: monitoring reports no inventory vids in use.
     */
    protected List<Pair<String, String>> getInventoryVidInUsedByMonitoringExcludeVm(List masterInventoryVids,
            String tenantUuid) throws Exception {
        return Collections.emptyList();
    }

    /**
     * Lists, as (vid, vid) pairs, requested master vids of top-level nodes whose discovery item
     * copy cannot be removed. For each node with a top root vid the local discovery item is asked
     * canRemove, after discarding transporter host blockers that could be removed from the master
     * tenant. Monitoring hook results are appended; any failure is logged and the pairs gathered
     * so far are returned.
     */
    @Override
    public List<Pair<String, String>> getInventoryVidInUsedExcludeVm(final List masterInventoryVids,
                                    final Tenant tenant) throws Exception {
        final String tenantUuid = tenant.getUuid();
        return (List<Pair<String, String>>) new RunAsClosure() {

            @Override
            public <T> T execute() {
                List<Pair<String, String>> results = new ArrayList<>();
                try {
                    List nodes = getNodes(tenant.getTenantInventoryReference());
                    for (Object node : nodes) {
                        String diVid = NodeUtils.getTopRootVid((Map) node);
                        // Nodes without a top root vid belong to no discovery item and are
                        // skipped.
                        if (diVid != null) {
                            DiscoveryItem di = (DiscoveryItem) gr.getSingleByAttribute(getDiscoverItemClass(),
                                    null, COLUMN_MASTER_TENANT_VID,
                                    diVid);
                            if (di != null) {
                                String masterInventoryVid = NodeUtils.getVid((Map) node);
                                OperationCheckResponse response = hypervisorDiscoveryService.canRemove(di);
                                if (!response.getBlockingItems().isEmpty()) {
                                    // Transporters that can be removed from the master tenant do not block
                                    List<Identifiable> removedItems = new ArrayList<>();
                                    for(Identifiable item : response.getBlockingItems()) {
                                        if(item instanceof TransporterHost) {
                                            OperationCheckResponse rsp = transporterService.canRemove(
                                                    new CanRemoveTransporterRequest()
                                                            .setTransporterHost((TransporterHost)item)
                                                            .setFromMasterTenant(true));
                                            // A transporter host stops blocking only when its own
                                            // removal check from the master tenant reports no
                                            // blockers.
                                            if (CollectionUtils.isNullOrEmpty(rsp.getBlockingItems())) {
                                                removedItems.add(item);
                                            }
                                        }
                                    }
                                    // removeAll changes the response's blocking list itself, which
                                    // the next check reads.
                                    response.getBlockingItems().removeAll(removedItems);
                                }
                                // Both conditions must hold: blockers remain and the node's vid is
                                // among the requested ones; requested vids that match no node add
                                // nothing.
                                if (!response.getBlockingItems().isEmpty() &&
                                        masterInventoryVids.contains(masterInventoryVid)) {
                                    results.add(new ImmutablePair<>(masterInventoryVid, masterInventoryVid));
                                }
                            }
                        }
                    }
                    results.addAll(getInventoryVidInUsedByMonitoringExcludeVm(masterInventoryVids, tenantUuid));
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return (T) results;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Adds vid below parentVid in this tenant's stored nodes while holding an exclusive lock. When
     * parentVid is null or found nowhere, vid becomes a new top-level node copying the first
     * node's top root vid, so the list must already hold a node. Example: parent P found two
     * levels down gets vid as a new child.
     */
    protected void insertIntoReference(String tenantUuid, String vid, String parentVid)
            throws Exception {
        LockResult lock = null;
        try {
            TenantInventoryReference tIR = (gr.getByUuid(Tenant.class,
                            tenantUuid)).getTenantInventoryReference();
            waitTo(tIR);
            lock = lockExclusively(tIR, toLockOwner(Lang.get("services.mt.insert.new.vid", vid,
                            parentVid, tenantUuid)), LockingConstants.LOCK_REASON.REFRESH);
            List nodes = getNodes(tIR);
            boolean andInsert = findAndInsert(vid, parentVid, nodes);
            if (!andInsert) {
                // LinkedTreeMap matches the map type the JSON parser produced for the existing
                // nodes.
                Map newNode = new LinkedTreeMap<>();
                NodeUtils.setVid(newNode, vid);
                NodeUtils.setTopRootVid(newNode, NodeUtils.getTopRootVid((Map) nodes.get(0)));
                nodes.add(newNode);
            }
            LinkedTreeMap map = getMap(tIR);
            map.put(getHvType().getValue(), nodes);
            tIR.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
            this.gr.save(tIR);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Adds vid as an exclude vid below parentVid in other tenants, stopping at the first tenant
     * for which updateExcludeVid returns true; a null parentVid does nothing.
     */
    protected void addExcludeVidForOtherTenants(String ignoreTenantUuid, String vid, String parentVid) {
        if (parentVid == null) {
            return;
        }
        List<Tenant> tenants = getAllTenants(ignoreTenantUuid);
        if (CollectionUtils.isNotNullAndNotEmpty(tenants)) {
            for (Tenant tenant : tenants) {
                if (updateExcludeVid(tenant, vid, parentVid, true)) {
                    break;
                }
            }
        }
    }

    /**
     * Removes vid from other tenants' exclude vids, stopping at the first tenant for which
     * updateExcludeVid returns true; a null vid does nothing.
     */
    protected void removeVidFromExcludeVidsForOtherTenants(String ignoreTenantUuid, String vid) {
        if (vid == null) {
            return;
        }
        List<Tenant> tenants = getAllTenants(ignoreTenantUuid);
        if (CollectionUtils.isNotNullAndNotEmpty(tenants)) {
            for (Tenant tenant : tenants) {
                if (updateExcludeVid(tenant, vid, null, false)) {
                    break;
                }
            }
        }
    }

    /**
     * Every tenant except the one with the given uuid.
     */
    private List<Tenant> getAllTenants(String ignoreTenantUuid) {
        Filter filter = Filter.create(FilterCriterion.create("uuid", FilterCriterion.TYPE.NEQ, ignoreTenantUuid));
        return gr.getList(Tenant.class, filter).getList();
    }

    /**
     * Subclass hook that deletes the VM in the master tenant; called before the tenant's stored
     * nodes are touched.
     */
    protected abstract void deleteVmMaster(VirtualMachine vm);

    /**
     * Edits the tenant's node list in memory through NodeUtils and writes it back, after waiting
     * and under an exclusive lock, only when that edit reports a change. Returns true after a
     * successful write and false when nothing changed or the write failed, the failure being
     * logged.
     */
    private boolean updateExcludeVid(Tenant tenant, String vid, String parentVid, boolean addMore) {
        LockResult lock;
        TenantInventoryReference tIR = tenant.getTenantInventoryReference();
        // The list is parsed before waiting for the lock, and this same list is what gets written
        // back.
        List nodes = getNodes(tIR);
        boolean yes = addMore ? NodeUtils.findAndAddExcludeVid(vid, parentVid, nodes) :
                    NodeUtils.findAndRemoveExcludeVid(vid, nodes);
        if (yes) {
            lock = null;
            try {
                waitTo(tIR);
                lock = lockExclusively(tIR, toLockOwner(Lang.get(
                                            "services.mt.update.exclude.vid", vid, parentVid,
                                                tenant.getUuid())), LockingConstants.LOCK_REASON.REFRESH);

                LinkedTreeMap map = getMap(tIR);
                map.put(getHvType().getValue(), nodes);
                tIR.setJsonInventories(SerializationUtils.getSharedGsonInstance().toJson(map));
                this.gr.save(tIR);
            } catch (Throwable t) {
                alerter.error(t);
                return false;
            } finally {
                this.lockService.unlock(lock);
            }
            return yes;
        }
        return yes;
    }

    /**
     * Depth-first search for parentVid across nodes and their children; the first match receives a
     * new child node holding only vid. Returns false for a null parentVid or when no node matches.
     */
    private boolean findAndInsert(String vid, String parentVid, List nodes) {
        if (parentVid == null) {
            return false;
        }
        for (Object node : nodes) {
            if (parentVid.equals(NodeUtils.getVid((Map) node))) {
                Map newNode = new LinkedTreeMap<>();
                NodeUtils.setVid(newNode, vid);
                NodeUtils.addChild((Map) node, newNode);
                return true;
            } else {
                if (NodeUtils.getChildren((Map) node) != null) {
                    boolean andInsert = findAndInsert(vid, parentVid, NodeUtils.getChildren((Map) node));
                    if (andInsert) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recomputes the nodes of one discovery item and reruns assignment in refresh mode, with the
     * old nodes as oldDiscoverNodes and the recomputed ones as discoverNodes. It then swaps them
     * in allNodes so the caller can save that list. Nodes whose master item is gone are deleted
     * locally and not added back.
     */
    private void refreshInventory(String discoverItemMasterVid, List allNodes, String tenantUuid) throws Exception {
        List updates = new ArrayList<>();
        List replaces = new ArrayList<>();
        // Scan for affected nodes
        calculateNodesAffected(discoverItemMasterVid, allNodes, updates, replaces, tenantUuid);
        // Refresh
        generateEvent(discoverItemMasterVid, tenantUuid, null);
        InventoryTenantDiscoveryRequest request = new InventoryTenantDiscoveryRequest()
                .setOldDiscoverNodes(replaces).setDiscoverNodes(updates).setTenantUuid(tenantUuid).setRefreshFromMaster(true);
        assignInventoryToLocalTenant(request);
        // Removing first matters: an updated clone can be equal to the node it replaces, and a
        // removeAll after addAll would then drop it too.
        allNodes.removeAll(replaces);
        allNodes.addAll(updates);
    }

    /**
     * Emits a discovery event for the tenant's copy of the discovery item, built by the subclass
     * with the seconds spent, which is null for the event raised before reassigning. The copy is
     * passed as found, possibly null, and failures are only logged.
     */
    private void generateEvent(final String dIMasterVID, String tenantUuid, final Integer secondsSpent) {
        try {
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    DiscoveryItem di = (DiscoveryItem) gr.getSingleByAttribute(getDiscoverItemClass(),
                            null, COLUMN_MASTER_TENANT_VID, dIMasterVID);
                    AbstractEvent event = createEvent(di, secondsSpent);
                    alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, event);
                    return null;
                }
            }.runAsSystem(tenantUuid);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Sorts the top-level nodes of one discovery item: when the master item still exists a
     * recomputed clone goes to nodesUpdated, otherwise the local copy is deleted; each such
     * original node goes to replaces. Then every leaf and container vid used in other tenants'
     * assigned inventories is stripped from nodesUpdated. Example: A exists and B is gone gives
     * updates [A'], replaces [A, B], and B deleted.
     */
    private void calculateNodesAffected(String discoverItemMasterVid, List nodes, List nodesUpdated, List replaces,
                                        String tenantUuid) throws Exception {
        for (Object node : nodes) {
            if (discoverItemMasterVid.equals(NodeUtils.getTopRootVid((Map) node))) {
                String vid = NodeUtils.getVid((Map) node);
                if (isNodeExistedInMasterTenant(vid, tenantUuid)) {
                    // The clone is the one edited, so the original node stays intact for the
                    // removal in refreshInventory.
                    Map cloneNode = cloneNode((Map) node);
                    calculateUpdatingNode(cloneNode);
                    nodesUpdated.add(cloneNode);
                } else {
                    deleteNode(vid, tenantUuid);
                }
                replaces.add(node);
            }
        }
        Tenant tenant = gr.getSingleByAttribute(Tenant.class, null, "uuid", tenantUuid);
        List<Map> assignedInventories = multitenancyFencingService
                .getAssignedInventories(tenant.getId(), false, null);
        // Extract leaf vids
        List<String> leafVidsFromOthers = new ArrayList<>();
        List<String> containerVidsFromOthers = new ArrayList<>();
        NodeUtils.extractVidsInUsed(leafVidsFromOthers, containerVidsFromOthers, assignedInventories);
        leafVidsFromOthers.addAll(containerVidsFromOthers);
        // Clean vids from others
        for (String vid : leafVidsFromOthers) {
            NodeUtils.removeVidFrom(vid, nodesUpdated);
        }
    }

    /**
     * Copies vid, top root vid, exclude vids and children into a fresh LinkedTreeMap; the children
     * key is set only when the source has children, so leaves stay without it.
     */
    private Map cloneNode(Map node) {
        Map newNode = new LinkedTreeMap<>();
        NodeUtils.setVid(newNode, NodeUtils.getVid(node));
        if (NodeUtils.getTopRootVid(node) != null) {
            NodeUtils.setTopRootVid(newNode, NodeUtils.getTopRootVid(node));
        }
        if (NodeUtils.getExcludeVids(node) != null) {
            NodeUtils.setExcludeVids(newNode, NodeUtils.getExcludeVids(node));
        }
        List children = new ArrayList<>();
        if (CollectionUtils.isNotNullAndNotEmpty(NodeUtils.getChildren(node))) {
            List children1 = (List<Map>) NodeUtils.getChildren(node);
            for (Object child : children1) {
                // Each child is copied recursively into a new map, so the clone's children are not
                // the source's child maps.
                children.add(cloneNode(cloneNode((Map) child)));
            }
            NodeUtils.setChildren(newNode, children);
        }
        return newNode;
    }

    /**
     * Subclass hook that updates node from the master item it represents; tmp is whatever gr.get
     * returned.
     */
    protected abstract void calculateUpdatingNode(Object tmp, Map node) throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * Virtual machine nodes are left untouched; for any other vid the master item is loaded by
     * class and id and handed to the subclass hook.
     */
    protected void calculateUpdatingNode(Map node) throws HypervisorTenantDiscoveryIntegrationException {
        String vid = NodeUtils.getVid(node);
        TypeInfo info = InventoryTypeService.getTypeInfoFromVid(vid);
        // Virtual machines are not updated through the node tree
        if (VirtualMachine.class.isAssignableFrom(info.getClazz())) {
            return;
        }
        Object masterItem = gr.get(info.getClazz(), InventoryTypeService.getIdFromVid(vid));
        calculateUpdatingNode(masterItem, node);
    }

    /**
     * True when the master item of masterVid loads by class and id; a lookup failure is logged
     * with the vid and tenant and rethrown wrapped, not treated as missing.
     */
    protected boolean isNodeExistedInMasterTenant(String masterVid, String tenantUuid)
            throws HypervisorTenantDiscoveryIntegrationException {
        try {
            TypeInfo info = InventoryTypeService.getTypeInfoFromVid(masterVid);
            Object o = gr.get(info.getClazz(), InventoryTypeService.getIdFromVid(masterVid));
            return o != null;
        } catch (Throwable t) {
            alerter.l7error("services.mt.checking.node.existed.error", masterVid, tenantUuid);
            alerter.error(t);
            throw new HypervisorTenantDiscoveryIntegrationException(t);
        }
    }

    /**
     * Issues one exclusive lock request for the reference and returns what LockUtils.assertLocked
     * returns for it.
     */
    protected LockResult lockExclusively(TenantInventoryReference tenantInventoryReference,
                         LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        LockResult lock = this.lockService.lock(LockRequest.exclusive(tenantInventoryReference,
                owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }

    protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.mt.sync.or.assign.local.tenant", actionName));
    }

    /**
     * Subclass hook that turns a master item into a node map and appends it to nodes.
     */
    protected abstract void addNodeTo(Identifiable tmp, List nodes) throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * Builds a node map for vid; child nodes come from addNodeTo, and the children key is set only
     * when childrens is non-empty.
     */
    protected Map createNode(String vid, List<Identifiable> childrens) throws HypervisorTenantDiscoveryIntegrationException {
        Map node = NodeUtils.initNodeMap(vid);
        if (CollectionUtils.isNotNullAndNotEmpty(childrens)) {
            List subNodes = new ArrayList();
            for (Identifiable child : childrens) {
                addNodeTo(child, subNodes);
            }
            NodeUtils.setChildren(node, subNodes);
        }
        return node;
    }

    /**
     * Aligns a node's children with the master item's current children. Example: children [A, B],
     * exclude vids [C, D], master children [A, C, E]: B is dropped, excludes become [C], A is
     * recalculated, C is skipped and E is added, giving [A, E] with excludes [C]. An empty exclude
     * list is stored as null, an empty child list as an empty list.
     */
    protected void processRefreshing(List<Identifiable> childrenFromMaster, Map node) throws HypervisorTenantDiscoveryIntegrationException {
        List<String> collect = childrenFromMaster.stream().map(i -> InventoryTypeService.toVid(i)).collect(Collectors.toList());
        // When the node has no children list, a new one is filled and attached at the end.
        List children = NodeUtils.getChildren(node) != null ? NodeUtils.getChildren(node) : new ArrayList<>();
        List<String> excludeVids = NodeUtils.getExcludeVids(node);
        List deletedChildren = new ArrayList();
        // Remove children that are no longer in master tenant
        for (Object child : children) {
            if (!collect.contains(NodeUtils.getVid((Map) child))) {
                deletedChildren.add(child);
            }
        }
        // Removed in a separate step because the list cannot be changed while the for-each loop
        // above iterates it.
        children.removeAll(deletedChildren);
        // Update exclude vids
        if (CollectionUtils.isNotNullAndNotEmpty(excludeVids)) {
            // Exclude vids of children gone from the master are forgotten, so such a child is
            // added again if it reappears.
            excludeVids = excludeVids.stream().filter(vid -> collect.contains(vid)).collect(Collectors.toList());
        }
        // Update for children up to list from master tenant
        for (Identifiable item : childrenFromMaster) {
            boolean found = false;
            String masterVid = InventoryTypeService.toVid(item);
            for (Object child : children) {
                Map childNode = (Map) child;
                if (NodeUtils.getVid(childNode).equals(masterVid)) {
                    calculateUpdatingNode(childNode);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // if equals to one of exclude vids, ignore
                if (!CollectionUtils.isNullOrEmpty(excludeVids) && excludeVids.contains(masterVid)) {
                    // A master child listed as excluded stays out of this tenant's node.
                    continue;
                }
                addNodeTo(item, children);
            }
        }
        NodeUtils.setChildren(node, CollectionUtils.isNotNullAndNotEmpty(children) ? children : new ArrayList<>());
        NodeUtils.setExcludeVids(node, CollectionUtils.isNotNullAndNotEmpty(excludeVids) ? excludeVids : null);
    }

    /**
     * Logs the item's vid and class, then throws with the localized message for key; it never
     * returns normally.
     */
    protected void throwClassTypeNotSupported(Object item, String key)
            throws HypervisorTenantDiscoveryIntegrationException {
        alerter.l7error("services.mt.refresh.inventory.clazz.not.supported", InventoryTypeService.toVid(item), item.getClass());
        throw new HypervisorTenantDiscoveryIntegrationException(Lang.get(
                key));
    }


    /**
     * Parses the stored JSON afresh on every call, so changes to the returned list reach storage
     * only by serialising a map back into the reference. Returns null when there is no reference,
     * no JSON or no entry for this hypervisor type.
     */
    protected List getNodes(TenantInventoryReference tIR) {
        LinkedTreeMap map = (tIR != null && tIR.getJsonInventories() != null) ?
                SerializationUtils.getSharedGsonInstance()
                        .fromJson(tIR.getJsonInventories(), LinkedTreeMap.class) : null;
        return (map != null && map.get(getHvType().getValue()) != null) ?
                (List) map.get(getHvType().getValue()) : null;
    }

    /**
     * Same parse without picking an entry; callers replace their own entry in this fresh map
     * before saving.
     */
    protected LinkedTreeMap getMap(TenantInventoryReference tIR) {
        return (tIR != null && tIR.getJsonInventories() != null) ?
                SerializationUtils.getSharedGsonInstance()
                        .fromJson(tIR.getJsonInventories(), LinkedTreeMap.class) : null;
    }

    /**
     * Milliseconds waitTo sleeps between lock checks.
     */
    private static final int SLEEP_DELAY = 2000;

    /**
     * Polls until the lock service no longer reports the reference as locked, with no upper bound
     * on the wait. An interruption restores the interrupt flag and polling goes on.
     */
    protected void waitTo(TenantInventoryReference tenantInventoryReference) {
        while (this.lockService.isLocked(tenantInventoryReference)) {
            try {
                Thread.sleep(SLEEP_DELAY);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Subclass builds the discovery event; di may be null and secondsSpent may be null.
     */
    protected abstract AbstractEvent createEvent(DiscoveryItem di, Integer secondsSpent);

    /**
     * Default: no VM is reported as used by monitoring.
     */
    protected Set<String> getVmVidInUsedByMonitoring(List<String> tenantVmVids) {
        return new HashSet<>();
    }

    /**
     * Returns master vids of VMs whose local vid belongs to a VM agent transporter host with that
     * same VM vid; copies without a master vid are left out, and a lookup error counts as not in
     * use.
     */
    protected Set<String> getVmVidIsVmAgentInUsedOnNodes(List<VirtualMachine> list) {
        Set<String> results = new HashSet<>();
        List<VirtualMachine> vms = list.stream().filter(vm -> {
            try {
                String vid = InventoryTypeService.toVid(vm);
                TransporterHost th = transporterService.getByVmVid(vid);
                return th != null && th.getType() == TransporterHost.TYPE.VMAGENT && th.getVmVid().equals(vid);
            } catch (TransporterServiceException e) {
                e.printStackTrace();
                return false;
            }
        }).collect(Collectors.toList());
        for (VirtualMachine vm : vms) {
            String masterTenantVid = ((CanAssignToTenant) vm).getMasterTenantVid();
            if (masterTenantVid != null) {
                results.add(masterTenantVid);
            }
        }
        return results;
    }

    /**
     * Free when no transporter host exists for the vid or it is not a VM agent; a lookup error
     * counts as not free, which blocks deletion through isVidReadyForDeleting.
     */
    protected boolean isFreeFromVmAgentOnNodes(Identifiable item) throws Exception {
        String vid = InventoryTypeService.toVid(item);
        try {
            TransporterHost th = transporterService.getByVmVid(vid);
            if (th == null || th.getType() != TransporterHost.TYPE.VMAGENT) {
                return true;
            } else {
                return false;
            }
        } catch (TransporterServiceException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Filters every list-valued entry of the map, for all hypervisor types, keeping nodes that
     * have a non-blank top root vid and whose vid still resolves through InventoryUtils; non-list
     * and empty entries are left alone. Removed vids are logged together, and a failure is only
     * logged, so the caller saves whatever was cleaned.
     */
    private void cleanupInvalidInventoryNodes(LinkedTreeMap map) {
        if (map == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> safeMap = (Map<String, Object>) map;
            List<String> removedVids = new ArrayList<>(); // collect removed vids for logs
            for (Map.Entry<String, Object> entry : safeMap.entrySet()) {
                Object value = entry.getValue();
                if (!(value instanceof List)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> nodeList = (List<Map<String, Object>>) value;
                if (nodeList.isEmpty()) {
                    continue;
                }
                List<Map<String, Object>> cleaned = new ArrayList<>(nodeList.size());
                for (Map<String, Object> node : nodeList) {
                    Object topRootVid = NodeUtils.getTopRootVid(node);
                    // String.valueOf turns a missing vid into the text "null", which is then
                    // looked up like any other vid.
                    String vid = String.valueOf(NodeUtils.getVid(node));
                    // A top root vid made only of whitespace counts as missing.
                    boolean haveRootVid = (topRootVid != null) && !String.valueOf(topRootVid).trim().isEmpty();
                    boolean existsInDb = InventoryUtils.get(gr, vid) != null;
                    boolean keep = haveRootVid && existsInDb;
                    if (keep) {
                        cleaned.add(node);
                    } else {
                        removedVids.add(vid);
                    }
                }
                // Replace with cleaned list (even if empty)
                safeMap.put(entry.getKey(), cleaned);
            }
            if (!removedVids.isEmpty()) {
                // Log removed vids
                alerter.l7info("services.mt.removed.empty.top.root.vids", String.join(", ", removedVids));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
