/*
 * Builds the inventory trees for the job group, job group LU, backup repository, AD group and tape
 * views. It also resolves name or VID paths for given VIDs, and lists either the children of one
 * node or every instance of a type. collect and search both go through collectView and differ only
 * in whether a name filter is passed; each view builder fills a synthetic root whose children are
 * returned. The job and group builders share a per-call index of nodes by class and id, so
 * appendGroups, appendJobs and getParentGroup create each parent group node once and lazily.
 * Public entry points wrap any failure in InventoryCollectorException.
 */
package com.company.product.services.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.AdGroupNodeDto;
import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.BackupRepositoryNodeDto;
import com.company.product.api.services.inventory.model.GroupNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.inventory.model.JobNodeDto;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.CredentialFilter;
import com.company.product.services.group.group.GroupService;
import com.company.product.services.group.group.GroupServiceException;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.inventory.facade.path.PathConstructorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.security.ad.addomain.core.AdDomainServiceException;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default inventory collector. Supports:
 * <ul>
 *     <li>Job Group Tree</li>
 *     <li>Job Group LU Tree</li>
 *     <li>Repository Tree</li>
 *     <li>AD Group Tree</li>
 *     <li>Tape Tree</li>
 * </ul>
 */
@SuppressWarnings("unchecked")
@Component
public class DefaultInventoryCollector extends AbstractInventoryCollector {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobService jobService;

    @Autowired
    private GroupService groupService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private PathConstructorService pathConstructorService;

    @Autowired
    private TapeBackupService tapeBackupService;

    /**
     * Caps how many AD groups one query returns, both at the top level and under a single group,
     * and presizes the collections that hold them.
     */
    private static final int MAX_SUPPORTED_AD_GROUPS = 500;
    /**
     * Criterion name under which listChildren leaves the password-encryption credential type out
     * of flat credential lists.
     */
    private static final String TYPE_NAME = "TYPE";

    /**
     * Each view listed here has a branch in collectView; getPaths handles the same five and
     * rejects any other view type.
     */
    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(
                ApiConstants.INVENTORY_VIEW_TYPE.JOB_GROUP_TREE,
                ApiConstants.INVENTORY_VIEW_TYPE.JOB_GROUP_LU_TREE,
                ApiConstants.INVENTORY_VIEW_TYPE.BACKUP_REPOSITORY_TREE,
                ApiConstants.INVENTORY_VIEW_TYPE.AD_GROUP_USER_TREE,
                ApiConstants.INVENTORY_VIEW_TYPE.TAPE_TREE
        );
    }

    /**
     * The flat branch of listChildren appends every type listed here except TENANT, which is
     * handled only when a tenant id is given.
     */
    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        return CollectionUtils.arl(ResourceConstants.TYPE.JOB,
                ResourceConstants.TYPE.BACKUP_REPOSITORY,
                ResourceConstants.TYPE.BACKUP_OBJECT,
                ResourceConstants.TYPE.GROUP,
                ResourceConstants.TYPE.TRANSPORTER,
                ResourceConstants.TYPE.TENANT,
                ResourceConstants.TYPE.CREDENTIAL,
                ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE,
                ResourceConstants.TYPE.TAPE_LIBRARY,
                ResourceConstants.TYPE.TAPE_LOCATION,
                ResourceConstants.TYPE.TAPE_MEDIA_POOL,
                ResourceConstants.TYPE.AD_GROUP,
                ResourceConstants.TYPE.CERTIFICATE);
    }

    /**
     * Builds the requested view in browse mode: a null filter makes every builder take its
     * non-search branch. The transaction is read-only and no exception marks it for rollback. Any
     * Throwable, including FeatureNotSupportedException for an unsupported view, comes back
     * wrapped in InventoryCollectorException.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            return collectView(
                    request.getViewType(),
                    request.getRootNodeVid(),
                    null,
                    request.getAdditionalFilters(),
                    request.getGrouping(),
                    request.getSelectedItems());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Returns one NamePathDto per requested VID, in the same position as in the input array.
     * Entries stay null for AD domain VIDs, which are skipped, and for backup repositories in the
     * job group tree. The path type picks the attribute paths are built from: UI paths use names,
     * every other type uses VIDs.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException {
        try {
            String[] vidList = request.getVidList();
            NamePathDto[] pathList = new NamePathDto[vidList.length];
            PathConstructorService.ATTRIBUTE targetAttr;
            switch (request.getPathType()) {
                case UI:
                    targetAttr = PathConstructorService.ATTRIBUTE.NAME;
                    break;
                default:
                    targetAttr = PathConstructorService.ATTRIBUTE.VID;
                    break;
            }

            // Iterates by index so that each holder lands in the slot of its own VID, and skipped
            // VIDs leave a null slot.
            for (int i = 0; i < vidList.length; i++) {
                String vid = vidList[i];
                // we use VID just to skip DOMAIN_ID objects
                if (InventoryUtils.is(ResourceConstants.TYPE.AD_DOMAIN, vid)) continue;
                // The cast requires each remaining VID to resolve to a Hierarchical object;
                // otherwise the ClassCastException is wrapped and the whole request fails.
                Hierarchical item = (Hierarchical) InventoryUtils.get(gr, vid);
                NamePathDto pathHolder;
                switch (request.getViewType()) {
                    case JOB_GROUP_LU_TREE: {
                        String path = pathConstructorService.create(item, false, targetAttr, null);
                        pathHolder = new NamePathDto(vid, new String[]{path});
                        break;
                    }
                    // In the repository and tape trees only backup objects and repositories get a
                    // path; anything else gets a NamePathDto with no paths.
                    case BACKUP_REPOSITORY_TREE:
                    case TAPE_TREE: {
                        if (item instanceof BackupObject || item instanceof BackupRepository) {
                            String path = pathConstructorService.create(item, false, targetAttr, null);
                            pathHolder = new NamePathDto(vid, new String[]{path});
                        } else {
                            pathHolder = new NamePathDto(vid);
                        }
                        break;
                    }
                    // In the job group tree, a backup object or virtual machine is located through
                    // the jobs that target it. It can therefore have zero, one or several paths,
                    // one per remaining blocking job.
                    case JOB_GROUP_TREE: {
                        if (item instanceof BackupObject || item instanceof VirtualMachine) {
                            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create((Identifiable) item, Job.FILTER_TYPE.TARGETS));
                            List<Job> blockingJobs = response.getBlockingJobs();
                            // Exclude failover job location.
                            blockingJobs.removeIf(job -> job.getType().equals(Job.TYPE.REPLICA_FAILOVER));
                            // Both failover job types are dropped before counting. For example, if
                            // the response lists a backup job and a replica failover job, only the
                            // backup job remains and a single path is produced.
                            blockingJobs.removeIf(job -> job.getType().equals(Job.TYPE.REAL_TIME_REPLICA_FAILOVER));

                            // With no remaining jobs the object has no location in this tree and
                            // gets an empty holder.
                            if (blockingJobs.isEmpty()) {
                                pathHolder = new NamePathDto(vid);
                            } else if (blockingJobs.size() == 1) {
                                String path = pathConstructorService.create(blockingJobs.get(0), true, targetAttr, null);
                                pathHolder = new NamePathDto(vid, new String[]{path});
                            } else {
                                // Paths keep the order of the blocking job list, one entry per
                                // job.
                                String[] paths = new String[blockingJobs.size()];
                                for (int j = 0; j < blockingJobs.size(); j++) {
                                    Job blockingJob = blockingJobs.get(j);
                                    paths[j] = pathConstructorService.create(blockingJob, true, targetAttr, null);
                                }
                                pathHolder = new NamePathDto(vid, paths);
                            }
                        } else if (item instanceof BackupRepository) {
                            // A repository has no place in the job group tree, so its slot is left
                            // null rather than given an empty holder.
                            pathHolder = null;
                        } else {
                            // Groups, jobs and other items are located through their own
                            // hierarchy, with false as the second argument, unlike the
                            // blocking-job paths above.
                            String path = pathConstructorService.create(item, false, targetAttr, null);
                            pathHolder = new NamePathDto(vid, new String[]{path});
                        }
                        break;
                    }
                    case AD_GROUP_USER_TREE: {
                        String path = pathConstructorService.create(item, false, targetAttr, null);
                        pathHolder = new NamePathDto(vid, new String[]{path});
                        break;
                    }
                    // Any other view type fails the whole request, even when earlier VIDs already
                    // had paths.
                    default:
                        throw new FeatureNotSupportedException();
                }
                pathList[i] = pathHolder;
            }
            return pathList;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Same as collect, but passes the request filter, which switches each builder into search
     * mode. In search mode builders add matching items and, for the tree views, the parents needed
     * to place them.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        try {
            return collectView(
                    request.getViewType(),
                    request.getRootNodeVid(),
                    request.getFilter(),
                    request.getAdditionalFilters(),
                    request.getGrouping(),
                    request.getSelectedItems());
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Dispatches to the builder for the view; only the tape tree receives the grouping and the
     * selected VIDs. The synthetic root itself is dropped and its children are returned, so
     * callers get the top level of the tree.
     */
    private List<InventoryNode> collectView(
            ApiConstants.INVENTORY_VIEW_TYPE viewType,
            @N String rootNodeVid,
            @N String filter,
            @N List<DataFilterCriterion> additionalFilters,
            @N ApiConstants.INVENTORY_GROUPING grouping,
            List<String> selectedVids
    ) throws InventoryNodeFactoryException, JobServiceException, GroupServiceException, AdDomainServiceException {

        InventoryNode rootNode;

        switch (viewType) {
            case JOB_GROUP_TREE:
                rootNode = collectJobGroupTreeView(rootNodeVid, filter, additionalFilters);
                break;
            case JOB_GROUP_LU_TREE:
                rootNode = collectJobGroupLuTreeView(rootNodeVid, filter, additionalFilters);
                break;
            case TAPE_TREE:
                rootNode = collectTapeTreeView(rootNodeVid, filter, grouping, selectedVids);
                break;
            case BACKUP_REPOSITORY_TREE:
                rootNode = collectRepoTreeView(rootNodeVid, filter);
                break;
            case AD_GROUP_USER_TREE:
                rootNode = collectAdGroupTreeView(rootNodeVid, filter);
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        return rootNode.getChildren();
    }

    /**
     * Builds the repository tree: repositories at the top and, in search mode only, matching
     * backup objects under their repositories. Browse mode adds repositories alone, and their
     * objects are listed through listChildren.
     */
    private InventoryNode collectRepoTreeView(@N String rootNodeVid, @N String filter) throws InventoryNodeFactoryException {
        // Repository trees always start at the top, so any root VID is rejected.
        if (rootNodeVid != null) throw new FeatureNotSupportedException();

        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(4));
        boolean searchMode = filter != null;

        // Counts every node added in search mode so that isInSearchLimit can stop the search.
        // Matched repositories, matched objects and repositories created for those objects all
        // count.
        int itemCount = 0;

        List<BackupRepository> repoList = searchMode ? gr.searchByPartialName(BackupRepository.class, filter) : gr.getAllSortedByName(BackupRepository.class);
        // exclude federated repository member
        repoList = repoList.stream().filter(BackupRepository::isNotFederatedRepositoryMember).collect(Collectors.toList());
        // Federated repositories sort first because their flags are compared in reversed order,
        // true ahead of false; ties are broken by name ascending. For example, a non-federated "A"
        // and a federated "Z" come out as Z, A.
        repoList.sort((br1, br2) -> new CompareToBuilder().append(br2.isFederatedRepository(), br1.isFederatedRepository())
                .append(br1.getName(), br2.getName()).build());
        appendTo(rootNode, repoList);
        itemCount += repoList.size();

        // Backup objects are searched only while the repositories alone keep the count within the
        // limit.
        if (searchMode && isInSearchLimit(itemCount)) {
            List<BackupObject> boList = gr.searchByPartialName(BackupObject.class, filter);
            if (boList.size() > 0) {
                // Maps repository id to its node and relies on each repository node's identifier
                // being the repository id. Repositories created below are added too, so later
                // objects of the same repository reuse them.
                Map<Long, InventoryNode> repoNodes = new HashMap<>(5);
                for (InventoryNode node : rootNode.getChildren()) {
                    repoNodes.put(node.getIdentifier(), node);
                }
                for (BackupObject bo : boList) {
                    // The limit is checked before each object, and the tree built so far is
                    // returned as soon as isInSearchLimit returns false. Example: the filter
                    // matches no repository but two objects of repository R. The first object
                    // counts 1, creating R counts 2, and the second object counts 3 and reuses R.
                    if (!isInSearchLimit(itemCount)) return rootNode;
                    itemCount++;
                    // The node is created and counted before the repository check, so an object
                    // without a repository uses up the count but is not placed in the tree.
                    InventoryNode boNode = inventoryNodeService.create(bo);

                    // repo is optional!
                    if (bo.getRepository() == null) continue;
                    InventoryNode parentNode = repoNodes.get(bo.getRepository().getId());
                    // A matched object whose repository did not itself match the filter gets that
                    // repository created here, appended at the end of the top level.
                    if (parentNode == null) {
                        itemCount++;
                        parentNode = inventoryNodeService.createWithChildren(bo.getRepository(), new ArrayList<>(5));
                        repoNodes.put(parentNode.getIdentifier(), parentNode);
                        rootNode.addChild(parentNode);
                    }
                    parentNode.addChild(boNode);
                }
            }
        }
        return rootNode;
    }

    /**
     * Builds the job group tree, optionally below one group. Groups are placed first and jobs
     * after them, each under its parent chain. In search mode a third pass adds job children
     * matching the filter, and then every top-level group gets its running-jobs flag.
     */
    private InventoryNode collectJobGroupTreeView(
            @N String rootNodeVid,
            @N String filter,
            @N List<DataFilterCriterion> additionalFilters
    ) throws InventoryNodeFactoryException, JobServiceException, GroupServiceException {
        // A null result means there is no root VID, so the whole tree is built; a root of any type
        // other than GROUP is rejected.
        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootNodeVid);
        if (rootNodeInfo != null && !ResourceConstants.TYPE.GROUP.name().equals(rootNodeInfo.getOne())) throw new FeatureNotSupportedException();

        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));

        Group rootGroup = null;
        boolean filteredByGroup = rootNodeInfo != null;
        boolean searchMode = filter != null;

        // Shared by appendGroups, appendJobs and getParentGroup: one map per class from entity id
        // to node. Every group or job node is therefore created once and found again when its
        // children arrive.
        Map<Class, Map<Long, InventoryNode>> index = new HashMap<>(5);

        // The root group node is indexed so that descendants placed by getParentGroup stop at it
        // instead of creating its ancestors.
        if (filteredByGroup) {
            rootGroup = gr.get(Group.class, rootNodeInfo.getTwo());
            InventoryNode node = inventoryNodeService.createWithChildren(rootGroup, Collections.emptyList());
            rootNode.addChild(node);
            index.put(Group.class, CollectionUtils.map(
                    rootGroup.getId(), node
            ));
        }

        List<Group> allGroups = filteredByGroup ? groupService.getByGroup(rootGroup, true) : gr.getAllSortedByName(Group.class);

        if (searchMode) { // 1. order is important! we add groups first
            // then we check for object names that contain filter string and add those objects to tree
            // parent groups will be added lazily
            List<Group> validGroups = filterByName(allGroups, filter);
            appendGroups(rootNode, index, validGroups, searchMode);
        } else {
            appendGroups(rootNode, index, allGroups, searchMode);
        }

        // Added only after the groups were appended, so the job query below also covers jobs
        // placed directly in the root group, whose node already exists.
        if (filteredByGroup) {
            allGroups.add(rootGroup); // append root group for correct filtering by name of jobs inside of root group
        }

        // Jobs of a type the current user has no access to are dropped before any other filtering.
        List<Job> allJobs = filteredByGroup ? jobService.getByGroup(allGroups) : gr.getAllSortedByName(Job.class);
        List<Job.TYPE> noAccessJobTypes = jobService.collectNoAccessJobTypes();
        if (!noAccessJobTypes.isEmpty()) {
            // A new list is built only when some types are excluded. Otherwise allJobs is the list
            // returned by the query, and the additional filters below remove from it in place.
            allJobs = allJobs.stream().filter(j -> !noAccessJobTypes.contains(j.getType())).collect(Collectors.toList());
        }

        // Runs before the name filter, so search mode matches names only among jobs that passed
        // the additional filters.
        filterJobsByAdditionalFilters(allJobs, additionalFilters);

        if (searchMode) {
            List<Job> validJobs = filterByName(allJobs, filter);
            appendJobs(rootNode, index, validJobs);
        } else {
            appendJobs(rootNode, index, allJobs);
        }

        // The second search pass goes over all filtered jobs, not only name matches, because a job
        // whose name does not match can still own children that do.
        if (searchMode) { // 2. we add job children objects at the very last
            // Always present, because appendJobs registers the Job map even for an empty list.
            Map<Long, InventoryNode> jobIndex = index.get(Job.class);
            // then we check for complex search with job child objects
            for (Job job : allJobs) {
                Map<Job, List<Identifiable>> result = jobService.getJobChildren(job, filter);
                // Only the first map entry is used; a job with no entry or with an empty child
                // list is skipped.
                if (result.isEmpty() || result.values().iterator().next().isEmpty()) continue;
                // if we have some results - we append them to existing or newly created job node
                InventoryNode jobNode = jobIndex.get(job.getId());
                // The job has no node when its name did not match. It is created with a child list
                // and hung under its parent groups, which getParentGroup creates if they did not
                // match either.
                if (jobNode == null) {
                    jobNode = inventoryNodeService.createWithChildren(job, new ArrayList<>(4));
                    jobIndex.put(job.getId(), jobNode);
                    // when new job is added, we add all parent groups lazily
                    InventoryNode groupNode = getParentGroup(rootNode, index, job, new HashSet<>(4));
                    addNode(groupNode, jobNode);
                } else { // ensure that job node has 'children' initialized!
                    if (jobNode.getChildren() == null) {
                        jobNode.setChildren(new ArrayList<>(4));
                    }
                }
                appendTo(jobNode, result.values().iterator().next());
                // we need to sort children since they might be from different types and we cannot rely on sorting
                // that is performed during initial appending of objects!
                Collections.sort(jobNode.getChildren());
            }
        }

        // Only top-level groups are visited; updateAndGetIsRunning recurses into nested groups
        // itself, and top-level jobs get no flag.
        for (InventoryNode child : rootNode.getChildren()) {
            if (child instanceof GroupNodeDto) {
                updateAndGetIsRunning((GroupNodeDto) child);
            }
        }

        return rootNode;
    }

    /**
     * Sets hasRunningJobs on a group when any job below it, directly or in nested groups, is
     * running, and returns that flag. Nested groups are always recursed, even after a running job
     * was found, so each of them gets its own flag. Example: group A holds a running job and a
     * group B with only idle jobs; B gets false and A gets true.
     */
    private boolean updateAndGetIsRunning(GroupNodeDto groupNode) {
        boolean isRunning = false;
        for (InventoryNode child : groupNode.getChildren()) {
            if (!isRunning && child instanceof JobNodeDto && ((JobNodeDto) child).isRunning()) {
                isRunning = true;
            } else if (child instanceof GroupNodeDto) {
                isRunning = updateAndGetIsRunning((GroupNodeDto) child) || isRunning;
            }
        }
        groupNode.setHasRunningJobs(isRunning);
        return isRunning;
    }

    /**
     * Places groups and jobs the same way as the job group tree, but without the search pass over
     * job children and without running-job flags.
     */
    private InventoryNode collectJobGroupLuTreeView(
            @N String rootNodeVid,
            @N String filter,
            @N List<DataFilterCriterion> additionalFilters
    ) throws InventoryNodeFactoryException, JobServiceException, GroupServiceException {
        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootNodeVid);
        if (rootNodeInfo != null && !ResourceConstants.TYPE.GROUP.name().equals(rootNodeInfo.getOne()))
            throw new FeatureNotSupportedException();

        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));

        Group rootGroup = null;
        boolean filteredByGroup = rootNodeInfo != null;
        boolean searchMode = filter != null;

        Map<Class, Map<Long, InventoryNode>> index = new HashMap<>(5);

        if (filteredByGroup) {
            rootGroup = gr.get(Group.class, rootNodeInfo.getTwo());
            InventoryNode node = inventoryNodeService.createWithChildren(rootGroup, Collections.emptyList());
            rootNode.addChild(node);
            index.put(Group.class, CollectionUtils.map(rootGroup.getId(), node));
        }

        List<Group> allGroups = filteredByGroup ? groupService.getByGroup(rootGroup, true) : gr.getAllSortedByName(Group.class);

        if (searchMode) { // 1. order is important! we add groups first
            // then we check for object names that contain filter string and add those objects to tree
            // parent groups will be added lazily
            List<Group> validGroups = filterByName(allGroups, filter);
            appendGroups(rootNode, index, validGroups, searchMode);
        } else {
            appendGroups(rootNode, index, allGroups, searchMode);
        }

        if (filteredByGroup) {
            allGroups.add(rootGroup); // append root group for correct filtering by name of jobs inside of root group
        }

        List<Job> allJobs = filteredByGroup ? jobService.getByGroup(allGroups) : gr.getAllSortedByName(Job.class);
        List<Job.TYPE> noAccessJobTypes = jobService.collectNoAccessJobTypes();
        // A new list is always built here, so the in-place removal below never touches the list
        // returned by the query.
        allJobs = allJobs.stream().filter(j -> !noAccessJobTypes.contains(j.getType())).collect(Collectors.toList());

        filterJobsByAdditionalFilters(allJobs, additionalFilters);

        if (searchMode) {
            List<Job> validJobs = filterByName(allJobs, filter);
            appendJobs(rootNode, index, validJobs);
        } else {
            appendJobs(rootNode, index, allJobs);
        }

        return rootNode;
    }

    /**
     * Removes, in place, every job that fails any criterion, so criteria combine as AND; null or
     * empty criteria leave the list untouched. An unknown criterion name or enum value makes
     * valueOf throw IllegalArgumentException. An operator that a criterion does not support throws
     * FeatureNotSupportedException.
     */
    private void filterJobsByAdditionalFilters(List<Job> jobs, @N List<DataFilterCriterion> additionalFilters) {
        if (additionalFilters == null || additionalFilters.isEmpty()) return;

        for (Iterator<Job> iterator = jobs.iterator(); iterator.hasNext(); ) {
            Job job = iterator.next();

            // Once a job is removed, its remaining criteria are skipped, since a second
            // iterator.remove for the same element would throw IllegalStateException.
            boolean filtered = false;
            for (DataFilterCriterion additionalFilter : additionalFilters) {
                DataFilterCriterion.TYPE filterType = additionalFilter.getType();

                ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME filterName = ApiConstants.INVENTORY_ADDITIONAL_FILTER_NAME.valueOf(additionalFilter.getName());
                switch (filterName) {
                    case JOB_STATUS: {
                        if (filterType.equals(DataFilterCriterion.TYPE.EQ)) {
                            Job.STATUS expectedJobStatus = Job.STATUS.valueOf(additionalFilter.getValue());
                            if (!job.getStatus().equals(expectedJobStatus)) {
                                iterator.remove();
                                filtered = true;
                            }
                        } else {
                            throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter.toString());
                        }
                        break;
                    }
                    case JOB_TYPE: {
                        if (filterType.equals(DataFilterCriterion.TYPE.EQ)) {
                            Job.TYPE expectedJobType = Job.TYPE.valueOf(additionalFilter.getValue());
                            if (!job.getType().equals(expectedJobType)) {
                                iterator.remove();
                                filtered = true;
                            }
                        } else if (filterType.equals(DataFilterCriterion.TYPE.IN)) {
                            // IN takes a list of type names, and the job stays if its type is any
                            // of them. For example, with values for two types, a job of a third
                            // type is removed.
                            List<Job.TYPE> expectedJobTypes = additionalFilter.getValues().stream()
                                    .map(item -> Job.TYPE.valueOf(item)).collect(Collectors.toList());
                            if (!expectedJobTypes.contains(job.getType())) {
                                iterator.remove();
                                filtered = true;
                            }
                        } else {
                            throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter.toString());
                        }
                        break;
                    }
                    case JOB_TARGET_STORAGE_TYPE: {
                        if (filterType.equals(DataFilterCriterion.TYPE.EQ)) {
                            Job.TARGET_STORAGE_TYPE expectedTargetStorageType = Job.TARGET_STORAGE_TYPE.valueOf(additionalFilter.getValue());
                            if (!job.getTargetStorageType().equals(expectedTargetStorageType)) {
                                iterator.remove();
                                filtered = true;
                            }
                        } else {
                            throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter.toString());
                        }
                        break;
                    }
                    case JOB_OBJECT_TARGET_STORAGE: {
                        if (filterType.equals(DataFilterCriterion.TYPE.EQ)) {
                            String targetStorageVid = additionalFilter.getValue();

                            // A job matches when any of its source objects, or failing that any of
                            // its containers, targets the given storage VID.
                            boolean matchAnyTargetStorage = false;
                            for (SourceObject sourceObject : job.getObjects()) {
                                if (targetStorageVid.equals(sourceObject.getTargetStorageVid())) {
                                    matchAnyTargetStorage = true;
                                    break;
                                }
                            }

                            if (!matchAnyTargetStorage) {
                                for (SourceContainer sourceContainer : job.getContainers()) {
                                    if (targetStorageVid.equals(sourceContainer.getTargetStorageVid())) {
                                        matchAnyTargetStorage = true;
                                        break;
                                    }
                                }
                            }

                            if (!matchAnyTargetStorage) {
                                iterator.remove();
                                filtered = true;
                            }
                        } else {
                            throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter.toString());
                        }
                        break;
                    }
                    default:
                        throw new FeatureNotSupportedException("Unsupported filter: " + additionalFilter.toString());
                }
                if (filtered) {
                    break;
                }
            }
        }
    }

    /**
     * Builds the AD group tree: enabled and disabled domains at the top, groups under their
     * domain. Without a filter only top-level groups are listed, each with null children. With a
     * filter the matching groups are listed together with all their ancestors.
     */
    private InventoryNode collectAdGroupTreeView(
            @N String rootNodeVid,
            @N String filter
    ) throws InventoryNodeFactoryException, AdDomainServiceException {

        Pair<String, Long> rootNodeInfo = InventoryTypeService.fromVid(rootNodeVid);
        if (rootNodeInfo != null && !ResourceConstants.TYPE.AD_GROUP.name().equals(rootNodeInfo.getOne()))
            throw new FeatureNotSupportedException();

        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(MAX_SUPPORTED_AD_GROUPS));

        ADGroup rootGroup = null;
        boolean filteredByGroup = rootNodeInfo != null;

        // The root group node is added as a plain first child. It is not put in
        // existingAdGroupNodes, so the groups found below are not attached to this node.
        if (filteredByGroup) {
            rootGroup = gr.get(ADGroup.class, rootNodeInfo.getTwo());
            InventoryNode node = inventoryNodeService.createWithChildren(rootGroup, Collections.emptyList());
            rootNode.addChild(node);
        }

        Map<Class, Map<Long, InventoryNode>> index = new HashMap<>(5);
        // Only domains in ENABLED or DISABLED state are used, both for the top-level nodes and to
        // limit the groups queried.
        List<ADDomain> adDomains = adDomainService.getDomainByStates(
                Arrays.asList(ADDomain.STATE.ENABLED, ADDomain.STATE.DISABLED));
        List<Long> adDomainsId = adDomains.stream().map(ADDomain::getId).collect(Collectors.toList());

        List<ADGroup> foundGroups;

        // Browse mode: undeleted top-level groups (no parent) of those domains, ordered by
        // NAME_ASC_CI and capped at MAX_SUPPORTED_AD_GROUPS.
        if (StringUtils.isEmpty(filter)) {
            foundGroups = gr.getMultipleByAttribute(ADGroup.class, Restriction.NAME_ASC_CI.max(
                    MAX_SUPPORTED_AD_GROUPS), new Object[]{"adDomain", adDomains, "parent", null, "isDeleted", false});
        } else {
            // Search mode: undeleted groups at any level whose name matches the filter through
            // ILIKE and whose domain id is among the selected domains, capped at the same count.
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("name", FilterCriterion.TYPE.ILIKE, filter));
            cris.add(FilterCriterion.create("adDomain.id", FilterCriterion.TYPE.IN, adDomainsId));
            cris.add(FilterCriterion.create("isDeleted", FilterCriterion.TYPE.EQ, false));
            foundGroups = gr.getList(ADGroup.class, Filter.create(cris).setCount(MAX_SUPPORTED_AD_GROUPS)).getList();
        }


        // Domain nodes appear only when some group was found, so an empty result yields an empty
        // tree rather than bare domains. This also ensures the ADDomain map exists when the loop
        // below reads it.
        if (foundGroups.size() > 0) {
            appendDomainsNode(rootNode, index, adDomains);
        }

        // Maps AD group id to its node; the null key holds the node under which a parentless group
        // is attached.
        Map<Long, InventoryNode> existingAdGroupNodes = new HashMap<>(MAX_SUPPORTED_AD_GROUPS);
        // Initial holder for the null key; each iteration below replaces it with the current
        // group's domain node.
        existingAdGroupNodes.put(null, rootNode);

        for (ADGroup adGroup : foundGroups) {
            Long adDomainId = adGroup.getAdDomain().getId();
            InventoryNode parentDomainNode = index.get(ADDomain.class).get(adDomainId);
            // Set before each lookup, so a top-level group, and any top-level ancestor created on
            // its behalf, lands under its own domain.
            existingAdGroupNodes.put(null, parentDomainNode);
            InventoryNode node = getOrCreateAdGroupNode(adGroup, existingAdGroupNodes);
            // In browse mode each listed group gets null children; the children of a single AD
            // group are listed by listChildren through appendToADGroupNode.
            if (StringUtils.isEmpty(filter)) {
                node.setChildren(null);
            }
        }
        return rootNode;
    }

    /**
     * Returns the node for a group, creating it and, recursively, its missing ancestors first, so
     * each group is attached once to one parent node. A parentless group goes under the node held
     * at the null key.
     */
    private InventoryNode getOrCreateAdGroupNode(ADGroup adGroup, Map<Long, InventoryNode> existingAdGroupNodes) throws InventoryNodeFactoryException {
        InventoryNode node = existingAdGroupNodes.get(adGroup.getId());

        if (node == null) {
            node = inventoryNodeService.create(adGroup);
            // Starts with the shared empty list; the first child added to this node replaces it
            // with a modifiable list.
            node.setChildren(Collections.emptyList());
            existingAdGroupNodes.put(adGroup.getId(), node);

            ADGroup parentAdGroup = adGroup.getParent();
            InventoryNode parentNode;
            // A group is marked disabled when its parent is, when its domain is disabled or when
            // its own state is DISABLED. The parent's flag already includes the parent's state, so
            // a disabled group disables its whole subtree. Example: enabled domain, group A
            // DISABLED, child B enabled; A gets true, and B gets true through A.
            boolean disabledByParent = false;
            boolean adDomainDisable = adGroup.getAdDomain().isDisabled();

            if (parentAdGroup == null) {
                parentNode = existingAdGroupNodes.get(null);
            } else {
                // The recursion comes first, so the parent is attached and has its disabled flag
                // set before this group reads it.
                parentNode = getOrCreateAdGroupNode(parentAdGroup, existingAdGroupNodes);
                disabledByParent = ((AdGroupNodeDto) parentNode).isDisabledByParent();
            }

            // Checks identity against the shared immutable empty list, which would reject add;
            // either it or null is replaced before the child is added.
            if (parentNode.getChildren() == null || parentNode.getChildren() == Collections.<InventoryNode>emptyList()) {
                parentNode.setChildren(new ArrayList<>());
            }

            parentNode.addChild(node);

            ((AdGroupNodeDto) node).setDisabledByParent(disabledByParent || adDomainDisable || adGroup.getState() == ADGroup.STATE.DISABLED || ((AdGroupNodeDto) node).isDisabledByParent());

        }
        return node;
    }


    /**
     * Fills an AD group node with its direct child groups, ordered by NAME_ASC_CI, capped at
     * MAX_SUPPORTED_AD_GROUPS and each given null children. The group is loaded again by the node
     * identifier, which must be the AD group id. A group without children keeps the child list the
     * node came with.
     */
    private void appendToADGroupNode(InventoryNode rootNode) throws InventoryNodeFactoryException {
        long parentADGroupId = rootNode.getIdentifier();

        ADGroup parentGroup = gr.get(ADGroup.class, parentADGroupId);

        List<ADGroup> children = gr.getMultipleByAttribute(ADGroup.class,
                Restriction.NAME_ASC_CI.max(MAX_SUPPORTED_AD_GROUPS),
                new Object[]{"parent", parentGroup});

        if (children.size() > 0) {
            rootNode.setChildren(new ArrayList<>());

            for (ADGroup child : children) {
                InventoryNode node = inventoryNodeService.create(child);
                node.setChildren(null);
                rootNode.addChild(node);
            }
        }
    }

    /**
     * Builds the top level of the tape tree for the chosen grouping; the selected VIDs are not
     * read here.
     */
    private InventoryNode collectTapeTreeView(
            @N String rootNodeVid,
            @N String filter,
            ApiConstants.INVENTORY_GROUPING grouping,
            List<String> selectedVids
    ) throws InventoryNodeFactoryException {
        // Tape trees always start at the top, so any root VID is rejected.
        if (rootNodeVid != null) throw new FeatureNotSupportedException();

        InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(4));
        boolean searchMode = (filter != null);

        grouping = grouping == null ? ApiConstants.INVENTORY_GROUPING.NONE : grouping;
        switch (grouping) {
            case NONE: {
                // With no grouping, the top level lists backup objects whose repository attribute
                // is null, matched by partial name in search mode.
                List<BackupObject> repoBackupObjectList = searchMode
                        ? gr.searchByPartialName(BackupObject.class, filter, "repository", null)
                        : gr.getSortedByName(BackupObject.class, "repository", null);
                List<BackupObject> backupObjectList = new ArrayList<>();
                for (BackupObject backupObject : repoBackupObjectList) {
                    boolean isSavepointComplete;
                    // An object is kept only when it has a complete savepoint and is not a child
                    // object; the catch branch keeps it without the child check.
                    try {
                        isSavepointComplete = tapeBackupService.hasCompleteSavepoint(backupObject);
                    } catch (TapeBackupServiceException e) {
                        e.printStackTrace();
                        // an object whose savepoints could not be checked is still listed
                        backupObjectList.add(backupObject);
                        continue;
                    }
                    if (isSavepointComplete && backupObject.isChild() == false) {
                        backupObjectList.add(backupObject);
                    }
                }
                appendTo(rootNode, backupObjectList);
                break;
            }
            case MEDIA_POOL: {
                List<? extends Identifiable> tapeMediaPoolList = searchMode ? gr.searchByPartialName(TapeMediaPool.class, filter) : gr.getAllSortedByName(TapeMediaPool.class);
                appendTo(rootNode, tapeMediaPoolList);
                break;
            }
            case LOCATION: {
                List<? extends Identifiable> tapeLocationObjectList = searchMode ? gr.searchByPartialName(TapeLocation.class, filter) : gr.getAllSortedByName(TapeLocation.class);
                appendTo(rootNode, tapeLocationObjectList);
                break;
            }
            // Drives are appended before libraries; the two lists are not merged or sorted
            // together.
            case DEVICE: {
                List<? extends Identifiable> tapeDriveList = searchMode ? gr.searchByPartialName(TapeDrive.class, filter) : gr.getAllSortedByName(TapeDrive.class);
                appendTo(rootNode, tapeDriveList);

                List<? extends Identifiable> repoTapeLibraryList = searchMode ? gr.searchByPartialName(TapeLibrary.class, filter) : gr.getAllSortedByName(TapeLibrary.class);
                appendTo(rootNode, repoTapeLibraryList);
                break;
            }
            default:
                throw new FeatureNotSupportedException();
        }
        return rootNode;
    }


    /**
     * Lists the children of one node or, when the id is not valid, a flat list of every instance
     * of each included type. A missing entity gives a placeholder node named by the common.na text
     * with no children, instead of an error.
     */
    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes, @N Set<String> excludeTypes, @N  List<String>selectedItems, @N List<DataFilterCriterion> additionalFilters)
            throws Exception {
        InventoryNode rootNode;

        if (!ValidationUtils.isValidId(id)) { // shows flat list of all instances of a type
            rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));

            // With no include types there is nothing to list, and an empty root is returned.
            for (String requestedType : includeTypes == null ? CollectionUtils.<String>set() : includeTypes) {
                ResourceConstants.TYPE targetType = ResourceConstants.TYPE.valueOf(requestedType);
                if (targetType == null) continue;

                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(requestedType);

                List<Object> filters = new ArrayList<>();
                // Transporters can be limited to a pool. Each transporterPool criterion adds the
                // attribute name and the pool loaded by its id, parsed as a long, to the
                // alternating name/value filter array.
                if (targetType.equals(ResourceConstants.TYPE.TRANSPORTER)) {
                    if (additionalFilters != null) {
                        for (DataFilterCriterion additionalFilter : additionalFilters) {
                            if (additionalFilter.getName().equals("transporterPool")) {
                                filters.add("transporterPool");
                                filters.add(gr.get(TransporterPool.class, Long.parseLong(additionalFilter.getValue())));
                            }
                        }
                    }
                } else if (ResourceConstants.TYPE.BACKUP_REPOSITORY.equals(targetType)) {
                    filters.add("federatedRepositoryId");
                    filters.add(null); // exclude federated repository members
                }

                List<? extends Identifiable> list;
                // Credentials go through a filter query instead, with a NEQ criterion on TYPE_NAME
                // that leaves out the password-encryption type; the criteria are converted to a
                // CredentialFilter first.
                if (targetType.equals(ResourceConstants.TYPE.CREDENTIAL)) {
                    DataFilter filter = DataFilter.createEmpty();
                    DataFilterCriterion criteria = new DataFilterCriterion()
                            .setType(DataFilterCriterion.TYPE.NEQ)
                            .setName(TYPE_NAME)
                            .setValue(CommonConstants.CREDENTIAL_TYPE.PASSWORD_ENCRYPTION.toString());
                    filter.setCriteria(Collections.singletonList(criteria));

                    ListResult listResult = gr.getList(typeInfo.getClazz(), FilterUtils.convertCriteria(CredentialFilter.class, filter));
                    list = listResult.getList();
                } else {
                    // Without name/value pairs the whole type is listed, sorted by name.
                    list = !filters.isEmpty() ? gr.getSortedByName(typeInfo.getClazz(), filters.toArray()) : gr.getAllSortedByName(typeInfo.getClazz());
                }
                // The list is loaded before this switch, so any type not listed here is queried
                // first and then rejected with FeatureNotSupportedException.
                switch (targetType) {
                    case JOB:
                    case GROUP:
                    case BACKUP_REPOSITORY:
                    case BACKUP_OBJECT:
                    case TRANSPORTER:
                    case CREDENTIAL:
                    case CERTIFICATE:
                    case TAPE_STANDALONE_DRIVE:
                    case TAPE_LIBRARY:
                    case TAPE_LOCATION:
                    case TAPE_MEDIA_POOL:
                    case AD_GROUP: {
                        appendTo(rootNode, list);
                        break;
                    }
                    default:
                        throw new FeatureNotSupportedException();
                }
            }
        } else {
            // For a valid id the type name must be an enum constant; otherwise valueOf throws
            // IllegalArgumentException.
            ResourceConstants.TYPE targetType = ResourceConstants.TYPE.valueOf(type);
            switch (targetType) {
                case JOB: {
                    Job job = gr.get(Job.class, id);
                    ApiConstants.TARGET_STORAGE_TYPE targetStorageType = job != null
                            ? DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class, job.getTargetStorageType())
                            : null;
                    // A job that no longer exists gives a placeholder JobNodeDto. Its target
                    // storage type is null here because it is derived only from an existing job.
                    if (job == null) {
                        rootNode = new
                                JobNodeDto(
                                "",
                                false,
                                false,
                                Collections.emptyList(),
                                targetStorageType,
                                false,
                                false,
                                true,
                                false,
                                false,
                                false)
                                .setName(Lang.get(
                                        "common.na")).setNoChildren();
                    } else {
                        // The job's children come from the first entry of getJobChildren with no
                        // name filter, and are then filtered by type.
                        rootNode = inventoryNodeService.createWithChildren(job, new ArrayList<>(5));

                        Map<Job, List<Identifiable>> result = jobService.getJobChildren(job, null);

                        List<Identifiable> list = result.values().iterator().next();
                        filter(list, includeTypes, excludeTypes);
                        appendTo(rootNode, list);

                        // we need to sort children since they might be from different types and we cannot rely on sorting
                        // that is performed during appending of objects!
                        Collections.sort(rootNode.getChildren());
                    }
                    break;
                }
                case GROUP: {
                    Group group = gr.get(Group.class, id);
                    if (group == null) {
                        rootNode = new GroupNodeDto().setName(Lang.get("common.na")).setNoChildren();
                    } else {
                        rootNode = inventoryNodeService.createWithChildren(group, new ArrayList<>(5));

                        // Direct subgroups and the jobs directly in this group are fetched; only
                        // the jobs go through the additional filters.
                        List<Group> groupList = groupService.getByGroup(group, false);
                        List<Job> jobList = jobService.getByGroup(CollectionUtils.arl(group));

                        filter(groupList, includeTypes, excludeTypes);
                        filter(jobList, includeTypes, excludeTypes);
                        filterJobsByAdditionalFilters(jobList, additionalFilters);

                        // Each list is sorted on its own and groups are appended first; no
                        // combined sort runs afterwards.
                        Collections.sort(groupList);
                        appendTo(rootNode, groupList); // groups always preceed jobs!

                        Collections.sort(jobList);
                        appendTo(rootNode, jobList);
                    }
                    break;
                }
                case BACKUP_REPOSITORY: {
                    BackupRepository br = gr.get(BackupRepository.class, id);
                    if (br == null) {
                        rootNode = new
                                BackupRepositoryNodeDto(0L,0L,0L,null,
                                null,false,null,null,null,false,false,
                                false,null, false, null,false)
                                .setName(Lang.get(
                                        "common.na")).setNoChildren();
                    } else {
                        rootNode = inventoryNodeService.createWithChildren(br, new ArrayList<>(5));

                        List<BackupObject> boList = backupObjectService.getByRepository(br, null, true);

                        filter(boList, includeTypes, excludeTypes);
                        appendTo(rootNode, boList);
                    }
                    break;
                }
                // Savepoints are taken from the backup object itself, and filter removes entries
                // from that same list.
                case BACKUP_OBJECT: {
                    BackupObject bo = gr.get(BackupObject.class, id);
                    if (bo == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                    } else {
                        rootNode = inventoryNodeService.createWithChildren(bo, new ArrayList<>(5));

                        List<Savepoint> spList = bo.getSavepoints();
                        filter(spList, includeTypes, excludeTypes);
                        appendTo(rootNode, spList);
                    }
                    break;
                }
                // A standalone drive lists the backup objects on the single cartridge whose device
                // is that drive; a drive without a cartridge also gives a placeholder. Every
                // branch ends in break, so control never falls into the next case.
                case TAPE_STANDALONE_DRIVE: {
                    TapeDrive tapeDrive = gr.get(TapeDrive.class, id);
                    if (tapeDrive == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    } else {
                        TapeCartridge cartridge = gr.getSingleByAttribute(TapeCartridge.class, null, "device", tapeDrive);
                        if (cartridge == null) {
                            rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                            break;
                        } else {
                            rootNode = inventoryNodeService.createWithChildren(tapeDrive, new ArrayList<>(5));
                            List<BackupObject> boList = tapeBackupService.getListBoByTapeCartridge(cartridge);
                            filter(boList, includeTypes, excludeTypes);
                            appendTo(rootNode, boList);
                            break;
                        }
                    }
                }
                case TAPE_LIBRARY: {
                    TapeLibrary tapeLibrary = gr.get(TapeLibrary.class, id);
                    if (tapeLibrary == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    } else {
                        // Libraries, locations and media pools work alike: all cartridges with the
                        // matching attribute are collected, an empty set gives a placeholder, and
                        // otherwise the backup objects on all of them are listed.
                        List<TapeCartridge> listByLibrary = gr.getMultipleByAttribute(TapeCartridge.class, null, "device", tapeLibrary);
                        if (listByLibrary.isEmpty()) {
                            rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                            break;
                        } else {
                            rootNode = inventoryNodeService.createWithChildren(tapeLibrary, new ArrayList<>(5));
                            List<BackupObject> boList = tapeBackupService.getListBoByTapeCartridge(listByLibrary.toArray(new TapeCartridge[]{}));
                            filter(boList, includeTypes, excludeTypes);
                            appendTo(rootNode, boList);
                            break;
                        }
                    }
                }
                case TAPE_LOCATION: {
                    TapeLocation tapeLocation = gr.get(TapeLocation.class, id);
                    if (tapeLocation == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    } else {
                        List<TapeCartridge> listByLocation = gr.getMultipleByAttribute(TapeCartridge.class, null, "location", tapeLocation);
                        if (listByLocation.isEmpty()) {
                            rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                            break;
                        } else {
                            rootNode = inventoryNodeService.createWithChildren(tapeLocation, new ArrayList<>(5));
                            List<BackupObject> boList = tapeBackupService.getListBoByTapeCartridge(listByLocation.toArray(new TapeCartridge[]{}));
                            filter(boList, includeTypes, excludeTypes);
                            appendTo(rootNode, boList);
                            break;
                        }
                    }
                }
                case TAPE_MEDIA_POOL: {
                    TapeMediaPool tapeMediaPool = gr.get(TapeMediaPool.class, id);
                    if (tapeMediaPool == null) {
                        rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                        break;
                    } else {
                        List<TapeCartridge> listByMp = gr.getMultipleByAttribute(TapeCartridge.class, null, "mediaPool", tapeMediaPool);
                        if (listByMp.isEmpty()) {
                            rootNode = new BackupObjectNode().setName(Lang.get("common.na")).setNoChildren();
                            break;
                        } else {
                            rootNode = inventoryNodeService.createWithChildren(tapeMediaPool, new ArrayList<>(5));
                            List<BackupObject> boList = tapeBackupService.getListBoByTapeCartridge(listByMp.toArray(new TapeCartridge[]{}));
                            filter(boList, includeTypes, excludeTypes);
                            appendTo(rootNode, boList);
                            break;
                        }
                    }
                }
                case AD_GROUP: {
                    ADGroup adGroup = gr.get(ADGroup.class, id);
                    if (adGroup == null) {
                        rootNode = new AdGroupNodeDto().setName(Lang.get("common.na")).setNoChildren();
                    } else {
                        rootNode = inventoryNodeService.createWithChildren(adGroup, new ArrayList<>(5));
                        // The node's identifier is used to reload the group and add its direct
                        // child groups.
                        appendToADGroupNode(rootNode);
                    }
                    break;

                }
                // Tenant children need the view-tenants permission and are read under the tenant's
                // scope.
                case TENANT: {
                    rootNode = listTenantChildren(id, includeTypes, excludeTypes);
                    break;
                }
                default:
                    throw new FeatureNotSupportedException();
            }
        }

        return rootNode;
    }

    /**
     * Not supported by this collector; every call throws.
     */
    @Override
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns null, because this collector has no discovery item class.
     */
    @Override
    protected Class getDiscoveryItemClass() {
        return null;
    }

    /**
     * Discovery item conversion is not supported, and every call throws.
     */
    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        throw new InventoryCollectorException("Not supported");
    }

    /**
     * Nothing to add for this collector.
     */
    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
    }

    /**
     * Builds a tenant node holding the tenant's top-level groups and jobs; without
     * PERMISSION_VIEW_TENANTS the request is rejected. Two runs are needed and must happen in this
     * order. First the tenant is read as master system, then its top-level objects are read as
     * system for the tenant's UUID, which the first run supplies.
     */
    private InventoryNode listTenantChildren(Long id, Set<String> includeTypes, Set<String> excludeTypes) {
        if (!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_TENANTS")) {
            throw new FeatureNotSupportedException();
        }

        // One-element arrays carry results out of the anonymous classes and lambdas, which can
        // capture only effectively final variables.
        final InventoryNode[] rootNode = new InventoryNode[1];
        final Tenant[] tenant = new Tenant[1];
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The tenant lookup and the node creation both happen inside readInNew, within the
                // master system run.
                gr.readInNew(() -> {
                    tenant[0] = gr.get(Tenant.class, id);
                    rootNode[0] = inventoryNodeService.createWithChildren(tenant[0], new ArrayList<>(5));
                });
                return null;
            }
        }.runAsMasterSystemNoException();

        // Jobs and groups are fetched with a null group, inside the tenant scope set by this run.
        // After the groups and then the jobs are appended, the final sort orders all children
        // together by the node comparison.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                gr.readInNew(() -> {
                    // get top level objects from tenant scope
                    List<Job> jobs = jobService.getByGroup(null);
                    List<Group> groups = groupService.getByGroup(null, false);

                    // apply type filter
                    filter(jobs, includeTypes, excludeTypes);
                    filter(groups, includeTypes, excludeTypes);

                    // append groups & jobs
                    appendTo(rootNode[0], groups); // groups always preceed jobs!
                    appendTo(rootNode[0], jobs);

                    // sort the combined children
                    Collections.sort(rootNode[0].getChildren());
                });
                return null;
            }
        }.runAsSystemNoException(tenant[0].getUuid());

        return rootNode[0];
    }


    /**
     * Creates a node per job and hangs it under its parent group, creating missing groups through
     * getParentGroup. The Job map is registered even for an empty list, and the search pass of
     * collectJobGroupTreeView depends on this.
     */
    private void appendJobs(InventoryNode rootNode, Map<Class, Map<Long, InventoryNode>> index, List<Job> jobs) throws InventoryNodeFactoryException {
        Map<Long, InventoryNode> jobIndex = index.computeIfAbsent(Job.class, k -> new LinkedHashMap<>(5));
        for (Job job : jobs) {
            InventoryNode jobNode = inventoryNodeService.create(job);
            jobIndex.put(job.getId(), jobNode);
            // Each job gets a fresh traversal set, since cycle detection spans only one parent
            // chain.
            InventoryNode groupNode = getParentGroup(rootNode, index, job, new HashSet<>(4));
            addNode(groupNode, jobNode);
        }
    }

    /**
     * Adds a node for each group not yet indexed and places it under its parent chain. A group may
     * already exist because it is the root group or was created as an ancestor of an earlier
     * group; it is then skipped and keeps its child list.
     */
    private void appendGroups(InventoryNode rootNode, Map<Class, Map<Long, InventoryNode>> index, List<Group> groups, boolean allowEmptyExpand) throws InventoryNodeFactoryException {
        Map<Long, InventoryNode> groupIndex = index.computeIfAbsent(Group.class, k -> new LinkedHashMap<>(5));
        for (Group group : groups) {
            InventoryNode groupNode = groupIndex.get(group.getId());
            if (groupNode == null) {
                // In search mode groups start with null children, otherwise with the shared empty
                // list; addNode replaces either one when a child arrives.
                groupNode = inventoryNodeService.createWithChildren(group, allowEmptyExpand ? null : Collections.emptyList());
                groupIndex.put(group.getId(), groupNode);
                InventoryNode parentNode = getParentGroup(rootNode, index, group, new HashSet<>(4));
                addNode(parentNode, groupNode);
            }
        }
        // Sorts the whole tree recursively; jobs are appended only later, so this sort does not
        // cover them.
        sortNodes(rootNode.getChildren()); // sort only groups!
    }

    /**
     * Adds one node per domain at the top and indexes it by node identifier; the AD tree later
     * looks these nodes up by domain id.
     */
    private void appendDomainsNode(InventoryNode rootNode, Map<Class, Map<Long, InventoryNode>> index, List<ADDomain> adDomains) throws InventoryNodeFactoryException {
        Map<Long, InventoryNode> domainIndex = index.computeIfAbsent(ADDomain.class, k -> new LinkedHashMap<>(5));
        for (ADDomain adDomain : adDomains) {
            InventoryNode adDomainNode = inventoryNodeService.create(adDomain);
            domainIndex.put(adDomainNode.getIdentifier(), adDomainNode);
            addNode(rootNode, adDomainNode);
        }
        sortNodes(rootNode.getChildren()); // sort only domainNodes
    }


    /**
     * Returns the node under which an object belongs, creating missing ancestor group nodes from
     * the top down; without a parent, the root node is returned. traversedGroups stops a cycle in
     * the parent chain, and a group met twice makes the chain hang at the root. Example: job J in
     * C, C in B, B in A, none indexed. The recursion climbs to A, attaches A under root, B under A
     * and C under B, and returns C for J.
     */
    private InventoryNode getParentGroup(InventoryNode rootNode, Map<Class, Map<Long, InventoryNode>> index, Hierarchical object, Set<Long> traversedGroups) throws InventoryNodeFactoryException {
        Group currentGroup = (Group) object.getParent();
        if (currentGroup == null || traversedGroups.contains(currentGroup.getId()))
            return rootNode;

        // Only groups are recorded, because a job at the start of the chain is not a group and
        // cannot repeat.
        if (object instanceof Group) traversedGroups.add(((Group) object).getId());
        Map<Long, InventoryNode> groupIndex = index.computeIfAbsent(Group.class, k -> new HashMap<>(5));
        InventoryNode currentGroupNode = groupIndex.get(currentGroup.getId());
        if (currentGroupNode == null) {
            // The parent chain is resolved before this node is created, so the new node is
            // attached under a parent that already exists.
            InventoryNode parentGroupNode = getParentGroup(rootNode, index, currentGroup, traversedGroups);
            currentGroupNode = inventoryNodeService.createWithChildren(currentGroup, new ArrayList<>(5));
            addNode(parentGroupNode, currentGroupNode);
            // root node is kept outside of the index
            if (currentGroupNode != rootNode) {
                groupIndex.put(currentGroupNode.getIdentifier(), currentGroupNode);
            }
        }

        return currentGroupNode;
    }

    /**
     * Sorts a node list in place and then each node's children, depth first; null or empty lists
     * end the recursion.
     */
    private void sortNodes(@N List<InventoryNode> nodes) {
        if (nodes == null || nodes.isEmpty()) return; // no need to sort nodes without children
        Collections.sort(nodes);
        for (InventoryNode node : nodes) {
            sortNodes(node.getChildren());
        }
    }

    /**
     * Appends list of {@link Identifiable} objects to given root node
     *
     * @param node {@link InventoryNode} instance
     */

    private void appendTo(InventoryNode node, List<? extends Identifiable> list) throws InventoryNodeFactoryException {
        // Adds one node per item in list order without sorting; callers sort afterwards where
        // order matters.
        for (Identifiable identifiable : list) {
            InventoryNode childNode = inventoryNodeService.create(identifiable);
            node.addChild(childNode);
        }
    }

    /**
     * Removes, in place, child backup objects whose parent is also in the list, and then items
     * whose type name canInclude rejects. With no include types and no exclude types nothing is
     * removed, child objects included.
     */
    private void filter(List<? extends Identifiable> list, Set<String> includeTypes, Set<String> excludeTypes) {
        if ((includeTypes == null || includeTypes.isEmpty()) && (excludeTypes == null || excludeTypes.isEmpty()))
            return;


        // Example: a parent object P listing child UUID u1 and a child object with UUID u1 are
        // both present, so the child is removed and P stays. A child whose parent is not in the
        // list is kept.
        List<String> uuidChildList = getBackupObjectUuidChildList(list); // list all uuids of child items
        if (list.size() > 0) {
            list.removeIf(item -> removeExistChild(uuidChildList, item)); // excludes child items
        }

        // Type names come from InventoryTypeService for each instance; canInclude decides whether
        // they are included or excluded.
        list.removeIf(item -> !canInclude(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName(), includeTypes, excludeTypes));
    }


    /**
     * Keeps, in order, the items whose name contains the filter ignoring case; names must not be
     * null. The result list is presized to half the input plus three.
     */
    private <T extends Identifiable> List<T> filterByName(List<T> list, String filter) {
        List<T> validList = new ArrayList<>(3 + list.size() / 2);
        for (Identifiable item : list) {
            if (item.getName().toLowerCase().contains(filter.toLowerCase())) {
                validList.add((T) item);
            }
        }
        return validList;
    }

    private void addNode(InventoryNode node, InventoryNode child) {
        // Compares by identity against the shared immutable empty list, which cannot be added to;
        // null and that list are both replaced with a modifiable list.
        if (node.getChildren() == null || node.getChildren() == Collections.<InventoryNode>emptyList())
            node.setChildren(new ArrayList<>(4));
        node.getChildren().add(child);
    }

    // collects the child backup object uuids of every non-child backup object in the list
    List<String> getBackupObjectUuidChildList(List<? extends Identifiable> list) {
        // A null isChild flag counts as a parent object, so that object's child UUIDs are
        // collected too.
        List<String> uuidChildList = new ArrayList<>();
        if (list.size() > 0) {
            for (Identifiable identifiable : list) {
                if (identifiable instanceof BackupObject
                        && (((BackupObject) identifiable).isChild() == null || ((BackupObject) identifiable).isChild() == false)) {
                    uuidChildList.addAll(((BackupObject) identifiable).getChildBackupObjectUuidList());
                }
            }
        }
        return uuidChildList;
    }

    // exclude items with uuid that equals to uuids saved in uuidChildList
    boolean removeExistChild(List<String> uuidChildList, Identifiable identifiable) {
        // True only for objects flagged as children; parent objects and other types are never
        // removed here.
        if (identifiable instanceof BackupObject
                && (((BackupObject) identifiable).isChild() != null && ((BackupObject) identifiable).isChild())
                && uuidChildList.contains(((BackupObject) identifiable).getUuid()))
            return true;
        return false;
    }

}
