/*
 * Builds the tree for this view in three passes. It loads vCenters, datacenters and folders
 * according to the kind of root and feeds them to an InventoryCollectContext in that order, then
 * adds VM nodes under their folder or datacenter and sorts the containers. Any failure, including
 * unsupported input, leaves run as an InventoryCollectorException.
 */
package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The "VMs and templates" view: vCenters, datacenters and their VM folders, with the VMs and
 * templates in the folder they are filed in.
 *
 * <p>e.g.<br>VC - DATACENTER - VM FOLDERS - VMs and templates</p>
 */
@Component
public class VmsAndTemplatesViewCollector extends AbstractViewCollector {

    @Autowired
    private DatacenterService datacenterService;
    @Autowired
    private FolderService folderService;

    public VmsAndTemplatesViewCollector(InventoryNodeService inventoryNodeService, GenericResolver gr,
                                        DatacenterService datacenterService, FolderService folderService) {
        super(inventoryNodeService, gr);
        this.datacenterService = datacenterService;
        this.folderService = folderService;
    }

    /**
     * The tree below the root (a vCenter, a datacenter or a folder), or of the whole inventory
     * when there is none. In the license unit view the VMs are listed only for a search.
     */
    @Override
    public List<InventoryNode> run(@N Identifiable candidateRoot, @N String filter,
                                   ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryCollectorException {
        try {
            boolean isFiltered = filter != null && !filter.isEmpty();
            boolean isLuViewMode = ApiConstants.INVENTORY_VIEW_TYPE.VMWARE_VMS_TEMPLATES_LU.equals(viewType);
            // A search combined with a root is refused, as is a root that is not a vCenter,
            // datacenter or folder; both reach the caller wrapped by the catch below.
            if (candidateRoot != null && isFiltered) {
                throw new FeatureNotSupportedException();
            }

            // With no root, an empty InventoryNodeImpl serves as the root, so either way the
            // result is the list of top-level nodes. Its children are then reset to a fresh
            // mutable list.
            InventoryNode root = candidateRoot == null ?
                    new InventoryNodeImpl() : inventoryNodeService.createWithChildren(candidateRoot, new ArrayList<>(1));
            root.setChildren(new ArrayList<>(5));
            InventoryCollectContext context = new InventoryCollectContext(root, inventoryNodeService, isFiltered);

            // vCenters are loaded only when there is no root; for any given root this list stays
            // empty, because the root is the top of the tree.
            List<VirtualCenter> vcs = new ArrayList<>();
            Collection<Datacenter> datacenters;
            Collection<Folder> folders;
            if (candidateRoot instanceof VirtualCenter) {
                datacenters = datacenterService.getByVc((VirtualCenter) candidateRoot);
                folders = folderService.getByVc((VirtualCenter) candidateRoot);
            } else if (candidateRoot instanceof Datacenter) {
                // Under a datacenter root, no datacenters are loaded, only that datacenter's
                // folders.
                datacenters = new ArrayList<>();
                folders = folderService.getByDatacenter((Datacenter) candidateRoot);
            } else if (candidateRoot instanceof Folder) {
                datacenters = datacenterService.getFolderContents((Folder) candidateRoot);
                folders = folderService.getFolderContents((Folder) candidateRoot);
            } else if (candidateRoot == null) {
                vcs = loadFilteredIf(VirtualCenter.class, filter);
                datacenters = loadFilteredIf(Datacenter.class, filter);
                folders = loadFilteredIf(Folder.class, filter);
            } else {
                throw new FeatureNotSupportedException();
            }
            // Copied so that the exclusion below works on a list owned by this method.
            folders = new ArrayList<>(folders);
            // only the VM folders belong to this view
            excludeFolders(folders, CollectionUtils.set(VmwareConstants.EXCLUDED_FOLDER_TYPE.DATACENTER_FOLDER.name(),
                    VmwareConstants.EXCLUDED_FOLDER_TYPE.HOST_FOLDER.name()));

            // vCenters go first, then datacenters, then folders, so most parents already have
            // nodes when their children arrive.
            processNodes(vcs, context);
            processNodes(datacenters, context);
            processNodes(folders, context);

            // In the license unit view, VMs are added only for a search; the other view types
            // always add them.
            if (!isLuViewMode || isFiltered) {
                // VMs are loaded (filtered when searching) and kept only if isUnder places them
                // below the root; for example, a folder root keeps VMs in that folder or any
                // folder beneath it.
                List<VirtualMachine> vms = loadFilteredIf(VirtualMachine.class, filter).stream()
                        .filter(vm -> isUnder(vm, candidateRoot))
                        .collect(Collectors.toList());
                for (VirtualMachine vm : vms) {
                    // a VM is filed in its VM folder, or directly in its datacenter
                    Identifiable parent = vm.getFolder() != null ? vm.getFolder() : vm.getDatacenter();
                    // The context is used only for the VM's parent, and VM nodes are not indexed.
                    // A search, or a VM with neither folder nor datacenter, puts the VM directly
                    // under the root.
                    InventoryNode parentNode = isFiltered || parent == null ? root : context.getOrCreateNode(parent);
                    // The parent node may come back with null children, so the list is created
                    // before adding.
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<>(5));
                    }
                    parentNode.addChild(inventoryNodeService.create(vm));
                }
            }

            // Sorting runs once on the finished tree, and the VM lists keep their load order.
            InventoryCollectContext.sortContainerNodes(root.getChildren());
            return root.getChildren();
        } catch (Throwable t) {
            // Throwable is caught, so errors also become InventoryCollectorException.
            throw new InventoryCollectorException(t);
        }
    }

    private static boolean isUnder(VirtualMachine vm, @N Identifiable candidateRoot) {
        // With no root, every VM belongs.
        if (candidateRoot == null) {
            return true;
        }
        Datacenter dc = vm.getDatacenter();
        if (candidateRoot instanceof VirtualCenter) {
            // For a vCenter root, the VM's datacenter must belong to that vCenter, compared by id.
            return dc != null && dc.getVirtualCenter() != null && Objects.equals(dc.getVirtualCenter().getId(), candidateRoot.getId());
        }
        if (candidateRoot instanceof Datacenter) {
            return dc != null && Objects.equals(dc.getId(), candidateRoot.getId());
        }
        // Any other root is a folder: the VM's folder and each folder above it, reached through
        // getFolder, are compared by id until the chain ends.
        for (Folder folder = vm.getFolder(); folder != null; folder = folder.getFolder()) {
            if (Objects.equals(folder.getId(), candidateRoot.getId())) {
                return true;
            }
        }
        return false;
    }
}
