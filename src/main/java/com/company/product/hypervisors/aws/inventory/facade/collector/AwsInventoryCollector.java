/*
 * Builds the AWS environment inventory tree from stored discovery data: accounts contain regions,
 * and regions contain EC2 instances followed by AMIs. collect and search both go through
 * collectEnvironmentView, which builds either the full tree below a root or, with a filter, a flat
 * list of name matches. listChildren expands one level at a time for the types getListableTypes
 * names, getVirtualMachines flattens the instances under an account or region, and convertToDIDto
 * maps an account and its state info to the discovery item DTO. Node creation is left to the
 * inherited node service, and all read methods run in read-only transactions.
 */
package com.company.product.hypervisors.aws.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.hypervisors.aws.discovery.core.services.AmiService;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The AWS environment view of the inventory: each account (discovery item) holds its regions, and
 * each region its EC2 instances and the AMIs made from them.
 */
@Component
public class AwsInventoryCollector extends AbstractInventoryCollector {

    @Autowired
    private RegionService regionService;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    @Autowired
    private AmiService amiService;

    @Autowired
    private LockService lockService;

    @Override
    public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
        return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.AWS_ENVIRONMENT);
    }

    @Override
    public Collection<? extends HasTypeId> getListableTypes() {
        // These two are the only types listChildren can expand by id; instances and AMIs are
        // leaves.
        return CollectionUtils.arl(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, AwsConstants.TYPE.AWS_REGION);
    }

    /**
     * Read-only, and noRollbackFor Throwable keeps any failure from marking the transaction for
     * rollback; the failure is still rethrown wrapped.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
        try {
            // A null root vid means the whole view; otherwise the node it names is the root.
            String rootVid = request.getRootNodeVid();
            // The vid must resolve to an Identifiable, else the cast throws and the failure is
            // wrapped below.
            Identifiable root = rootVid != null ? (Identifiable) InventoryUtils.get(gr, rootVid) : null;
            return collectEnvironmentView(root, null);
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
        // No wrapping is needed here: collectEnvironmentView already rethrows every failure as
        // InventoryCollectorException.
        return collectEnvironmentView(null, request.getFilter());
    }

    /**
     * Without a filter, the tree under the root (or under every account when there is no root).
     * With a filter, the accounts, regions, instances and AMIs whose name contains it, each as a
     * top-level node.
     */
    private List<InventoryNode> collectEnvironmentView(@N Identifiable root, @N String filter) throws InventoryCollectorException {
        try {
            // An empty string counts as no filter, e.g. a search with "" returns the full tree
            // under every account.
            boolean isFiltered = filter != null && !filter.isEmpty();
            // A root and a filter together are rejected, as matches are never limited to a
            // subtree.
            if (root != null && isFiltered) {
                throw new FeatureNotSupportedException();
            }
            List<InventoryNode> nodes = new ArrayList<>();
            if (isFiltered) {
                // Matches are grouped by type in this order, so with filter prod an account prod-a
                // and an instance prod-web give two nodes, the account first; matched nodes carry
                // no children.
                for (Class<? extends Identifiable> clazz : CollectionUtils.arl(AwsDiscoveryItem.class, Region.class, Ec2Instance.class, Ami.class)) {
                    for (Identifiable item : gr.searchByPartialName(clazz, filter)) {
                        nodes.add(inventoryNodeService.create(item));
                    }
                }
            } else if (root == null) {
                // Accounts come sorted by name, each with its whole subtree built eagerly.
                for (AwsDiscoveryItem di : gr.getAllSortedByName(AwsDiscoveryItem.class)) {
                    nodes.add(createDiscoveryItemNode(di));
                }
            } else if (root instanceof AwsDiscoveryItem) {
                // The root account's node is built only to take its children, so the list holds
                // its region subtrees without the account itself.
                nodes.addAll(createDiscoveryItemNode((AwsDiscoveryItem) root).getChildren());
            } else if (root instanceof Region) {
                // Likewise a region root yields its instance nodes followed by its AMI nodes.
                nodes.addAll(createRegionNode((Region) root).getChildren());
            } else {
                // Any other root type, such as an instance, is unsupported and reaches the caller
                // wrapped.
                throw new FeatureNotSupportedException();
            }
            return nodes;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    /**
     * Builds an account node with one child per region, in the order regionService returns them,
     * each with its own instances and AMIs.
     */
    private InventoryNode createDiscoveryItemNode(AwsDiscoveryItem di) throws Exception {
        InventoryNode node = inventoryNodeService.createWithChildren(di, new ArrayList<>());
        for (Region region : regionService.get(di)) {
            node.addChild(createRegionNode(region));
        }
        return node;
    }

    private InventoryNode createRegionNode(Region region) throws Exception {
        // Instances are appended before AMIs, both as leaf nodes.
        InventoryNode node = inventoryNodeService.createWithChildren(region, new ArrayList<>());
        appendTo(node, ec2InstanceService.getByRegion(region));
        appendTo(node, amiService.getByRegion(region));
        return node;
    }

    /**
     * The EC2 instances of a region, or of every region of an account.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<InventoryNode> getVirtualMachines(Long id, String type) throws InventoryCollectorException {
        try {
            List<Region> regions = new ArrayList<>();
            // valueOf throws on a type name outside AwsConstants.TYPE; that and the unsupported
            // types both end in InventoryCollectorException.
            AwsConstants.TYPE nodeType = AwsConstants.TYPE.valueOf(type);
            if (nodeType == AwsConstants.TYPE.AWS_DISCOVERY_ITEM) {
                regions.addAll(regionService.get(gr.get(AwsDiscoveryItem.class, id)));
            } else if (nodeType == AwsConstants.TYPE.AWS_REGION) {
                regions.add(gr.get(Region.class, id));
            } else {
                throw new FeatureNotSupportedException();
            }
            // Only instances are gathered, never AMIs; e.g. an account with two regions of three
            // and one instances gives four nodes, region by region.
            List<InventoryNode> nodes = new ArrayList<>();
            for (Region region : regions) {
                for (Ec2Instance instance : ec2InstanceService.getByRegion(region)) {
                    nodes.add(inventoryNodeService.create(instance));
                }
            }
            return nodes;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected InventoryNode listChildren(Long id, String type, @N Set<String> includeTypes,
                                         @N Set<String> excludeTypes, @N List<String> selectedItems,
                                         @N List<DataFilterCriterion> additionalFilters) throws Exception {
        // An invalid id means a top-level listing; type is not parsed in that case.
        if (!ValidationUtils.isValidId(id)) {
            // a top-level listing: the accounts
            InventoryNode rootNode = new InventoryNodeImpl().setChildren(new ArrayList<>(5));
            // canInclude applies the include and exclude type sets before a level is loaded, so an
            // excluded type is never read.
            if (canInclude(AwsConstants.TYPE.AWS_DISCOVERY_ITEM.getTypeName(), includeTypes, excludeTypes)) {
                appendTo(rootNode, gr.getAllSortedByName(AwsDiscoveryItem.class));
            }
            return rootNode;
        }
        AwsConstants.TYPE nodeType = AwsConstants.TYPE.valueOf(type);
        if (nodeType == AwsConstants.TYPE.AWS_DISCOVERY_ITEM) {
            AwsDiscoveryItem di = gr.get(AwsDiscoveryItem.class, id);
            // Unlike createDiscoveryItemNode, only one level is loaded: the regions are added as
            // leaf nodes.
            InventoryNode rootNode = inventoryNodeService.createWithChildren(di, new ArrayList<>(5));
            if (canInclude(AwsConstants.TYPE.AWS_REGION.getTypeName(), includeTypes, excludeTypes)) {
                appendTo(rootNode, regionService.get(di));
            }
            return rootNode;
        }
        if (nodeType == AwsConstants.TYPE.AWS_REGION) {
            Region region = gr.get(Region.class, id);
            InventoryNode rootNode = inventoryNodeService.createWithChildren(region, new ArrayList<>(5));
            if (canInclude(AwsConstants.TYPE.AWS_EC2INSTANCE.getTypeName(), includeTypes, excludeTypes)) {
                appendTo(rootNode, ec2InstanceService.getByRegion(region));
            }
            // Instances and AMIs are checked separately, so excluding one type still lists the
            // other.
            if (canInclude(AwsConstants.TYPE.AWS_AMI.getTypeName(), includeTypes, excludeTypes)) {
                appendTo(rootNode, amiService.getByRegion(region));
            }
            return rootNode;
        }
        // Instances and AMIs cannot be expanded.
        throw new FeatureNotSupportedException();
    }

    @Override
    public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
        try {
            // The item must be an AwsDiscoveryItem with non-null state info, else the cast or the
            // first getStatus call fails and is wrapped.
            AwsDiscoveryItem di = (AwsDiscoveryItem) discoveryItem;
            StateInfo si = di.getStateInfo();
            String diVid = InventoryTypeService.toVid(di);
            // wasDiscoveredOnce is true once creation is no longer pending, and wasEdited while a
            // change is pending; an account counts as one host and is its own target.
            DiscoveryItemDto dto = new DiscoveryItemDto()
                    .setVid(diVid)
                    .setName(di.getName())
                    .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
                    .setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
                    .setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
                    .setPreventModification(di.getPreventModification())
                    .setLocked(lockService.isLocked(di))
                    .setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
                    .setWasEdited(si.getChangeStatus().changeIsPending())
                    .setProgress(si.getProgress())
                    .setHostCount(1)
                    .setTargetVid(diVid);
            // The three alert fields are set only when an alert exists, otherwise left unset.
            Alert alert = si.getAlert();
            if (alert != null) {
                dto.setAlertErrorCode(alert.getErrorCode())
                   .setAlertTitle(alert.getTitle())
                   .setAlertDescription(alert.getDescription());
            }
            // The cast to T is unchecked; a caller expecting a narrower DTO subtype fails where it
            // uses the result, not here.
            return (T) dto;
        } catch (Throwable t) {
            throw new InventoryCollectorException(t);
        }
    }

    @Override
    protected Class getDiscoveryItemClass() {
        // Tells the base class which entity type is an AWS discovery item.
        return AwsDiscoveryItem.class;
    }

    @Override
    protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
        // Only the common data is copied; AWS adds no detail of its own.
        convertCommonData(discoveryItem, dto);
    }

    /**
     * Adds one leaf node per item in the collection's order; failures from the node service
     * propagate unwrapped.
     */
    private void appendTo(InventoryNode node, Collection<? extends Identifiable> items) throws InventoryNodeFactoryException {
        for (Identifiable item : items) {
            node.addChild(inventoryNodeService.create(item));
        }
    }
}
