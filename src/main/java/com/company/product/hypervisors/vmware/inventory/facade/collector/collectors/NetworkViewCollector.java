package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The network view is a tree starting with vcs, datacenters and folders. Under each datacenter, its top-level
 * networks get listed. For standalone datacenters, the networks are listed under each of their ESX hosts instead.
 */
@Component
public class NetworkViewCollector extends AbstractViewCollector {

    /**
     * Spring injects these fields after the constructor has run, so under the container they
     * replace whatever the constructor assigned.
     */
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private NetworkService networkService;

    /**
     * C-tor with deps.
     *
     * @param inventoryNodeService
     * @param gr
     * @param esxHostService
     * @param networkService
     */
    public NetworkViewCollector(InventoryNodeService inventoryNodeService, GenericResolver gr,
            EsxHostService esxHostService, NetworkService networkService) {
        super(inventoryNodeService, gr);
        this.esxHostService = esxHostService;
        this.networkService = networkService;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public List<InventoryNode> run() throws InventoryCollectorException {
        try {
            // Create a root object and its chilren collection as nodes,
            // and initialize the the node registry with this root.
            // Using a contexal root node. Initial capacity is set to 5.
            InventoryNode root = new InventoryNodeImpl();
            root.setChildren(new ArrayList<InventoryNode>(5));
            // The third argument is the filter flag; this view never filters, so it is always
            // false here.
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, false);

            List<VirtualCenter> vcs = gr.getAllSortedByName(VirtualCenter.class);
            List<Datacenter> datacenters = gr.getAllSortedByName(Datacenter.class);
            List<Folder> folders = gr.getAllSortedByName(Folder.class);
            // Remove VM folders from the inventory tree
            excludeFolders(folders,
                    CollectionUtils.set(new String[]{VmwareConstants.EXCLUDED_FOLDER_TYPE.VM_FOLDER.name()}));
            // The nodes for vcs, datacenters and folders (VM folders removed above) are registered
            // in the context before any networks are attached.
            processNodes(vcs, context);
            processNodes(datacenters, context);
            processNodes(folders, context);

            if (CollectionUtils.isNotNullAndNotEmpty(datacenters)) {
                for (Datacenter dc : datacenters) {
                    // A standalone datacenter gets no networks of its own; each of its hosts lists
                    // them instead.
                    if (dc.isStandalone()) {
                        //Special case, add network nodes directly under the esxi host nodes
                        List<EsxHost> esxHosts = esxHostService.getByDatacenter(dc);
                        for (EsxHost esxHost : esxHosts) {
                            // The host node comes from the context, so the same host always maps
                            // to a single node.
                            InventoryNode esxHostNode = context.getOrCreateNode(esxHost);

                            // Check if esx host node has children. If not, initialize children with a capacity of 5
                            if (esxHostNode.getChildren() == null) {
                                esxHostNode.setChildren(new ArrayList<InventoryNode>(5));
                            }
                            // Each host gets a separately created node per network, so a network
                            // seen by two hosts appears under both.
                            for(Network network : esxHost.getNetworks()) {
                                esxHostNode.addChild(this.inventoryNodeService.create(network));
                            }
                        }

                    } else {
                        //Regular case, add networks directly into their dc
                        InventoryNode dcNode = context.getOrCreateNode(dc);
                        // Check if dc node has children. If not, initialize children with a capacity of 5
                        if (dcNode.getChildren() == null) {
                            dcNode.setChildren(new ArrayList<InventoryNode>(5));
                        }

                        // Only top-level networks go under a regular datacenter.
                        Collection<Network> networks = networkService.getTopLevel(dc);
                        // A null or empty result adds nothing, but the datacenter node keeps its
                        // empty children list.
                        if(CollectionUtils.isNotNullAndNotEmpty(networks)) {
                            for(Network network : networks) {
                                dcNode.addChild(inventoryNodeService.create(network));
                            }
                        }
                    }
                }
            }

            // Only the root's children are returned; the root node itself is a container and never
            // reaches the caller.
            return root.getChildren();
        } catch (Throwable t) {
            // Every Throwable, including runtime errors, reaches the caller as an
            // InventoryCollectorException.
            throw new InventoryCollectorException(t);
        }
    }
}
