/*
 * Builds the virtual environment inventory tree for one request and returns the top-level nodes
 * under its root. The single run method reads the view type into three mode flags. It then loads
 * vCenters, datacenters, folders, clusters, ESX hosts and resource pools, either for a given
 * vCenter or datacenter root or globally with an optional name filter. Each list goes to
 * processNodes in that order through one InventoryCollectContext, which holds the shared node
 * registry. Filtered searches then attach matching non-template VMs under their parent nodes, the
 * top-level container nodes are sorted, and any failure is wrapped in InventoryCollectorException.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The virtual environment view is a tree starting with vcs and datacenters, followed by folders, clusters, hosts,
 * resource pools and, when filtered, the matching VMs.
 * <p>e.g.<br>VC - DATACENTER - FOLDERS - CLUSTERS - HOSTS - RPOOLS - VMs</p>
 */
@Component
public class VirtualEnvironmentViewCollector extends AbstractViewCollector {

    /**
     * These four services are used only when a candidate root is given, to load the objects that
     * belong to that vCenter or datacenter; the constructor assigns the same fields.
     */
    @Autowired
    private DatacenterService datacenterService;
    @Autowired
    private FolderService folderService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private EsxHostService esxHostService;

    /**
     * Ctor with dependencies.
     *
     * @param gr {@link GenericResolver}
     * @param inventoryNodeService {@link InventoryNodeService}
     * @param datacenterService {@link DatacenterService}
     * @param folderService {@link FolderService}
     * @param clusterService {@link ClusterService}
     * @param esxHostService {@link EsxHostService}
     */
    public VirtualEnvironmentViewCollector(GenericResolver gr, InventoryNodeService inventoryNodeService,
            DatacenterService datacenterService, FolderService folderService, ClusterService clusterService,
            EsxHostService esxHostService) {
        // The base class keeps the node service and resolver, which run reaches as
        // inventoryNodeService and gr.
        super(inventoryNodeService, gr);
        this.datacenterService = datacenterService;
        this.folderService = folderService;
        this.clusterService = clusterService;
        this.esxHostService = esxHostService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<InventoryNode> run(@N Identifiable candidateRoot, @N String filter,
            ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        try {
            // Cluster view skips folders and resource pools entirely and never adds VMs, even with
            // a filter.
            boolean isViewClusters = ApiConstants.INVENTORY_VIEW_TYPE.VIRTUAL_ENVIRONMENT_CLUSTERS.equals(viewType);
            // Both LU view types load no resource pools when unfiltered and never add VMs.
            boolean isLuViewMode = ApiConstants.INVENTORY_VIEW_TYPE.VIRTUAL_ENVIRONMENT_LU.equals(viewType) ||
                    ApiConstants.INVENTORY_VIEW_TYPE.MONITORING_VIRTUAL_ENVIRONMENT_LU.equals(viewType);
            // Only the monitoring LU view drops free-licensed vCenters and datacenters, and only
            // when no candidate root is given.
            boolean excludeFreeEsxiHost = ApiConstants.INVENTORY_VIEW_TYPE.MONITORING_VIRTUAL_ENVIRONMENT_LU.equals(viewType);

            // An empty string counts as no filter, so "" behaves like null: no partial-name search
            // and no VM step.
            boolean isFiltered = filter != null && !filter.isEmpty();

            // Create a root object and its chilren collection as nodes,
            // and initialize the the node registry with this root.
            // Using a contexal root node.
            InventoryNode root = candidateRoot == null ?
                    new InventoryNodeImpl() : inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
            // This overwrites the one-slot list passed to createWithChildren, so the returned list
            // always starts empty.
            root.setChildren(new ArrayList<>(5));
            // The filtered flag goes into the context, which is shared by every processNodes call
            // and by the VM step below.
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);

            // A list stays null when the chosen branch does not load it; for example, vcs is
            // always null under a candidate root and is still passed to processNodes.
            List<VirtualCenter> vcs = null;
            List<Datacenter> datacenters = null;
            List<Folder> folders = null;
            List<Cluster> clusters = null;
            List<EsxHost> esxHosts = null;
            Collection<ResourcePool> rpools = null;

            // A vCenter root loads its datacenters, folders, clusters and hosts; a datacenter root
            // loads only its hosts; any other root type is rejected and the exception is wrapped
            // by the catch below.
            if (candidateRoot != null) {
                if (candidateRoot instanceof VirtualCenter) {
                    datacenters = datacenterService.getByVc((VirtualCenter) candidateRoot);
                    folders = folderService.getByVc((VirtualCenter) candidateRoot);
                    clusters = clusterService.getByVc((VirtualCenter) candidateRoot);
                    esxHosts = esxHostService.getByVc((VirtualCenter) candidateRoot);
                } else if (candidateRoot instanceof Datacenter) {
                    esxHosts = esxHostService.getByDatacenter((Datacenter) candidateRoot);
                } else {
                    throw new FeatureNotSupportedException();
                }
            } else {
                vcs = loadFilteredIf(VirtualCenter.class, filter);
                datacenters = loadFilteredIf(Datacenter.class, filter);
                folders = loadFilteredIf(Folder.class, filter);
                clusters = loadFilteredIf(Cluster.class, filter);
                esxHosts = loadFilteredIf(EsxHost.class, filter);

                // Items are kept only when their discovery item's license editions are not the
                // free ESX edition; folders, clusters and hosts are not filtered this way.
                if(excludeFreeEsxiHost) {
                    vcs = vcs.stream()
                            .filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions()))
                            .collect(Collectors.toList());
                    datacenters = datacenters.stream()
                            .filter(item -> !VmwareUtils.hasEsxFreeLicense(item.getDiscoveryItem().getLicenseEditions()))
                            .collect(Collectors.toList());
                }
            }

            // Resource pools
            if (isFiltered) {
                // With a filter, resource pools are matched by partial name in every view mode, LU
                // included.
                rpools = this.gr.searchByPartialName(ResourcePool.class, filter);
            } else {
                // Without a filter, LU views get an empty list and other views get every resource
                // pool; either way, pools are loaded the same whether or not a candidate root is
                // given.
                rpools = isLuViewMode ? Collections.emptyList() : this.gr.getAll(ResourcePool.class);
            }

            // Remove VM folders from the inventory tree in none cluster view mode
            if (!isViewClusters) {
                // VM folders are removed in every view except cluster view, which never processes
                // folders anyway.
                excludeFolders(folders,
                        CollectionUtils.set(new String[]{VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name()}));
            }

            // Process VC tree nodes
            processNodes(vcs, context);
            processNodes(datacenters, context);
            // Process folders and underlying folders when not in cluster view mode
            if (!isViewClusters) {
                processNodes(folders, context);
            }
            // Process cluster and ESX host nodes
            processNodes(clusters, context);
            processNodes(esxHosts, context);
            // Process resource pools when not in cluster view mode
            if (!isViewClusters) {
                processNodes(rpools, context);
            }

            // This check runs only after all nodes are processed, so a candidate root combined
            // with a filter fails late, and the error surfaces as InventoryCollectorException.
            if (candidateRoot != null && isFiltered) {
                throw new FeatureNotSupportedException();
            }

            // VMs are added only for a filtered view that is neither cluster nor LU; for example,
            // a filter in VIRTUAL_ENVIRONMENT_CLUSTERS adds none.
            if(!isLuViewMode && isFiltered && !isViewClusters) {
                // Add the VMs matching the filter under their parent nodes
                Collection<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter);
                for (VirtualMachine vm : vms) {
                    // Filter out templates
                    if(vm.getVmTemplate()) {
                        continue;
                    }
                    // The parent comes from the shared context, so a VM joins its container's node
                    // when one was already processed, or gets a newly made one otherwise; a parent
                    // that is not Identifiable fails the cast, and the catch wraps the error.
                    InventoryNode parentNode = context.getOrCreateNode((Identifiable) vm.getParent());
                    InventoryNode node = inventoryNodeService.create(vm);

                    // Check if parent node has children. If not, initialize children w/ a capacity of 5
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<>(5));
                    }
                    parentNode.addChild(node);
                }
            }

            // Sort container nodes
            InventoryCollectContext.sortContainerNodes(root.getChildren());

            // With a candidate root, the root node itself is not returned, only its children.
            return root.getChildren();
        } catch (Throwable t) {
            // Every Throwable, including FeatureNotSupportedException and errors, is wrapped, so
            // callers see a single exception type.
            throw new InventoryCollectorException(t);
        }
    }

}
