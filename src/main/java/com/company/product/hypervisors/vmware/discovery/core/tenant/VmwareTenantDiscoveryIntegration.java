/*
 * Mirrors VMware inventory from the master tenant into a tenant's own copies, and removes those
 * copies again, as the VMware side of the abstract tenant discovery integration. Each tenant copy
 * points back to its master item through masterTenantVid. The update methods read the master item,
 * turn its parent links into master vids, then resolve those vids to tenant copies and save inside
 * a RunAsClosure run for the tenant. The delete methods cascade through children using the delete
 * function fields and deleteList, and keep a parent whenever a child could not be removed. The
 * remaining methods list master children for tree nodes, copy a tenant VM up to the master, and
 * check monitoring, transporter and proxy usage.
 */
package com.company.product.hypervisors.vmware.discovery.core.tenant;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.AssignedExistItemsDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.IOFilterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.dto.DeletedAssignedItem;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.dto.TreeNodeDto;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.integration.AbstractHypervisorTenantDiscoveryIntegration;
import com.company.product.services.hypervisor.core.integration.NodeUtils;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service. The gr, alerter, transporterService and monitoringService members it calls are
 * not declared here, so they come from the superclass. The only per-instance state is the injected
 * services and the final delete function fields near the end.
 */
@Service
public class VmwareTenantDiscoveryIntegration extends AbstractHypervisorTenantDiscoveryIntegration {
  /**
   * virtualMachineService lists VMs under folders, clusters, pools and hosts for tree building,
   * and gives VM master vids in cleanTenantInventoryData.
   */
  @Autowired
  private VirtualMachineService virtualMachineService;
  @Autowired
  private ResourcePoolService resourcePoolService;
  /**
   * esxHostService also reads the networks and datastores of both tenant and master hosts when
   * createOrUpdateEsxHost compares them.
   */
  @Autowired
  private EsxHostService esxHostService;
  @Autowired
  private ClusterService clusterService;
  @Autowired
  private FolderService folderService;
  @Autowired
  private DatacenterService datacenterService;
  /**
   * Used only by createEvent, to decide whether a discovery item is a vCenter or a standalone ESX.
   */
  @Autowired
  private VirtualCenterService virtualCenterService;
  /**
   * Reads the IoFilter bound to a cluster during cluster sync, and removes it when a tenant
   * cluster is deleted.
   */
  @Autowired
  private IOFilterService ioFilterService;

  /**
   * Detaches every deployment record whose VM belongs to the discovery item being removed. It
   * loads all VmwareDeploymentInfo rows that have both a master vid and a VM. For each one it
   * checks, inside a read closure, whether the VM's discovery item has the same id as di. Matching
   * records are unlinked from their TransporterHost and then removed.
   */
  @Override
  protected void removeDependentItemsInside(DiscoveryItem di) throws Exception {
    List<FilterCriterion> cris = new ArrayList<>();
    cris.add(FilterCriterion.create(VmwareDeploymentInfo.MASTER_VID_FIELD, FilterCriterion.TYPE.NOT_NULL));
    cris.add(FilterCriterion.create(VmwareDeploymentInfo.VM_FIELD, FilterCriterion.TYPE.NOT_NULL));
    List<VmwareDeploymentInfo> deploymentInfos = gr.getList(VmwareDeploymentInfo.class, Filter.create(cris)).getList();
    // Records whose VM sits under any other discovery item are left untouched, so removing one
    // discovery item never touches deployments belonging to another.
    for (VmwareDeploymentInfo deploymentInfo : deploymentInfos) {
      if (deploymentInfo.getVm() != null) {
        // check if this vm belong to deleted DI
        Boolean isBelongTo = gr.readAndReturn(new ExecuteAndReturnClosure() {
          @Override
          public <T> T execute() {
            // Both the VM and its discovery item go through gr.reattach before they are read. The
            // ids are compared with equals, so two different instances of the same item still
            // match.
            VirtualMachine vm = gr.reattach(deploymentInfo.getVm());
            VmwareDiscoveryItem reattachDi = gr.reattach(vm.getDiscoveryItem());
            return (T) Boolean.valueOf(reattachDi.getId().equals(di.getId()));
          }
        });

        if (isBelongTo) {
          // remove deploymentInfo
          TransporterHost tran = gr.getSingleByAttribute(TransporterHost.class, null, "vmwareDeploymentInfo",
              deploymentInfo);
          // The TransporterHost link is cleared and saved before the deployment info is removed,
          // so the transporter never refers to a removed record.
          tran.setVmwareDeploymentInfo(null);
          gr.save(tran);
          gr.remove(deploymentInfo);
        }
      }
    }

  }

  /**
   * For each discovery item, scanTags copies the master item's tags into the tenant. After the
   * tree has been processed, postProcessForDI runs removeTags to drop the tenant tags that
   * findRemoves selects against the current master tag vids.
   */
  @Override
  protected void scanForDI(DiscoveryItem item, String tenantUuid) throws Exception {
    scanTags((VmwareDiscoveryItem) item, tenantUuid);
  }

  @Override
  protected void postProcessForDI(DiscoveryItem localDI, String tenantUuid, Map diNode) throws Exception {
    removeTags((VmwareDiscoveryItem) localDI, tenantUuid);
  }

  /**
   * Dispatches on the type of the master item held by the node. For each known type it finds an
   * existing tenant copy by the node vid, or else uses the node's own item, runs the matching
   * update method, and stores the saved tenant item back into the node. A datacenter also syncs
   * its networks, datastore clusters and datastores, and a VM also syncs its NICs and disks. Any
   * other type raises FeatureNotSupportedException with the item's class, id, name and the tenant.
   */
  @Override
  protected void processingNode(TreeNodeDto node, TreeNodeDto oldNode, String tenantUuid) throws Exception {
    Identifiable nodeItem = node.getNode();
    if (nodeItem instanceof VirtualCenter) {
      /**
       * update vc or create new vc
       * 
       */
      VirtualCenter vc = updateVc(oldNode != null ? (VirtualCenter) getItem(node.getVid(), VirtualCenter.class,
          tenantUuid) : (VirtualCenter) nodeItem, tenantUuid);
      node.setNode(vc);
    } else if (nodeItem instanceof Folder) {
      // The other types always try getItem by the node vid first. When that gives a tenant copy,
      // the update method merges into it rather than saving a new item.
      Folder item = (Folder) getItem(node.getVid(), Folder.class, tenantUuid);
      Folder folder = updateFolder(item != null ? item : (Folder) nodeItem, tenantUuid);
      node.setNode(folder);
    } else if (nodeItem instanceof Datacenter) {
      Datacenter item = (Datacenter) getItem(node.getVid(), Datacenter.class, tenantUuid);
      Datacenter datacenter = updateDataCenter(item != null ? item : (Datacenter) nodeItem, tenantUuid);
      scanForDatacenter(datacenter, tenantUuid);
      node.setNode(datacenter);
    } else if (nodeItem instanceof Cluster) {
      Cluster item = (Cluster) getItem(node.getVid(), Cluster.class, tenantUuid);
      Cluster cluster = updateCluster(item != null ? item : (Cluster) nodeItem, tenantUuid);
      node.setNode(cluster);
    } else if (nodeItem instanceof EsxHost) {
      EsxHost item = (EsxHost) getItem(node.getVid(), EsxHost.class, tenantUuid);
      EsxHost esxHost = updateEsxHost(item != null ? item : (EsxHost) nodeItem, tenantUuid);
      node.setNode(esxHost);
    } else if (nodeItem instanceof ResourcePool) {
      ResourcePool item = (ResourcePool) getItem(node.getVid(), ResourcePool.class, tenantUuid);
      ResourcePool resourcePool = updateResourcePool(item != null ? item : (ResourcePool) nodeItem, tenantUuid);
      node.setNode(resourcePool);
    } else if (nodeItem instanceof VirtualMachine) {
      // VM failures are contained. Any Throwable is logged and setVmInAccessible marks that VM vid
      // inaccessible, so one bad VM does not stop the rest of the tree. Failures for the other
      // types propagate to the caller.
      try {
        VirtualMachine item = (VirtualMachine) getItem(node.getVid(), VirtualMachine.class, tenantUuid);
        VirtualMachine vm = updateVm(item != null ? item : (VirtualMachine) nodeItem, tenantUuid);
        scanForVm(vm, tenantUuid);
        node.setNode(vm);
      } catch (Throwable t) {
        alerter.l7error("services.mt.assigned.error.at.virtual.machine", node.getVid(), tenantUuid);
        setVmInAccessible(node.getVid(), tenantUuid, "services.mt.error.at.virtual.machine.set.inaccessible");
      }
    } else {
      throw new FeatureNotSupportedException(Lang.get("services.mt.assigned.error.at.processing.node",
          nodeItem.getClass(), nodeItem.getId(), nodeItem.getName(), tenantUuid));
    }
    // The assigned-node info log is best effort, and any Throwable from building the vid is
    // swallowed. Hosts are skipped here because updateEsxHost already logs the same message for
    // every host it saves.
    try {
      if (!(nodeItem instanceof EsxHost)) {
        alerter.l7info("services.mt.assigned.node", InventoryTypeService.toVid(node.getNode()), tenantUuid);
      }
    } catch (Throwable t) {
      // do nothing
    }
  }

  /**
   * Class and type hooks for the superclass. scanTags and removeTags also use getDiscoverItemClass
   * to load the master discovery item.
   */
  @Override
  protected Class getDiscoverItemClass() {
    return VmwareDiscoveryItem.class;
  }

  @Override
  protected Class getVirtualMachineClass() {
    return VirtualMachine.class;
  }

  @Override
  protected CommonConstants.HvType getHvType() {
    return CommonConstants.HvType.VMWARE;
  }

  /**
   * Routes a master vid to the right deletion by the class that InventoryTypeService finds in the
   * vid. VC goes to deleteVc, which looks up its own tenant copy; every other handled type goes
   * through deleteItem with its delete function. Networks, datastores and datastore clusters have
   * no case here and raise FeatureNotSupportedException. In this class they are deleted only
   * through datacenter cascades and the datacenter scans.
   */
  @Override
  protected void deleteNode(String masterVid, String tenantUuid) throws Exception {
    TypeInfo typeInfoFromVid = InventoryTypeService.getTypeInfoFromVid(masterVid);
    if (VirtualMachine.class.equals(typeInfoFromVid.getClazz())) {
      deleteItem(masterVid, tenantUuid, VirtualMachine.class, deleteVmFunction);
    } else if (ResourcePool.class.equals(typeInfoFromVid.getClazz())) {
      deleteItem(masterVid, tenantUuid, ResourcePool.class, deleteRpFunction);
    } else if (EsxHost.class.equals(typeInfoFromVid.getClazz())) {
      deleteItem(masterVid, tenantUuid, EsxHost.class, deleteHostFunction);
    } else if (Datacenter.class.equals(typeInfoFromVid.getClazz())) {
      deleteItem(masterVid, tenantUuid, Datacenter.class, deleteDatacenterFunction);
    } else if (Folder.class.equals(typeInfoFromVid.getClazz())) {
      deleteItem(masterVid, tenantUuid, Folder.class, deleteFolderFunction);
    } else if (VirtualCenter.class.equals(typeInfoFromVid.getClazz())) {
      deleteVc(masterVid, tenantUuid);
    } else if (Cluster.class.equals(typeInfoFromVid.getClazz())) {
      deleteItem(masterVid, tenantUuid, Cluster.class, deleteClusterFunction);
    } else {
      throw new FeatureNotSupportedException(Lang.get("services.mt.assigned.error.at.delete.node", masterVid,
          tenantUuid));
    }
  }

  /**
   * Collects the master vids of VMs that host a VMware transporter which cannot be removed. For
   * each VMware TransporterHost with a masterTenantVid and a deployed VM,
   * transporterService.canRemove is asked. The VM's master vid is recorded when any blocking item
   * other than an assigned backup repository remains. Any Throwable is logged, and the list
   * gathered so far is returned.
   */
  @Override
  protected List<String> getVmVidInUsedInOtherPlaces() {
    List<String> result = new ArrayList<>();
    try {
      // The filter keeps VMware transporters that have a master vid. setFromMasterTenant is
      // therefore passed true for every host in the loop.
      Filter filter = Filter.create(FilterCriterion.create("type", FilterCriterion.TYPE.EQ, TransporterHost.TYPE.VMWARE),
          FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL));
      List<TransporterHost> list = gr.getList(TransporterHost.class, filter).getList();
      for (TransporterHost th : list) {
        if (th.getVmwareDeploymentInfo() != null && th.getVmwareDeploymentInfo().getVm() != null) {
          OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest()
              .setTransporterHost(th).setFromMasterTenant(th.getMasterTenantVid() != null));
          if (CollectionUtils.isNotNullAndNotEmpty(response.getBlockingItems())) {
            List<? extends Identifiable> blockingItems = response.getBlockingItems();
            // Assigned backup repositories are passed over. The first other blocking item adds the
            // VM vid, and break keeps it to one entry per transporter. For example, blocking items
            // [assigned repo, job] add the VM once, while [assigned repo] alone adds nothing.
            for (Identifiable blockingItem : blockingItems) {
              if (blockingItem instanceof BackupRepository
                  && MultiTenantUtils.isAssignedRepository((BackupRepository) blockingItem)) {
                continue;
              }
              result.add(th.getVmwareDeploymentInfo().getVm().getMasterTenantVid());
              break;
            }
          }
        }
      }
    } catch (Throwable t) {
      alerter.error(t);
    }

    return result;
  }

  /**
   * Builds the event announcing or closing an update of a VMware discovery item. The item type
   * label is vCenter when a VirtualCenter is linked to the item and ESX otherwise. If the lookup
   * throws, the error is logged and the label falls back to ESX.
   */
  @Override
  protected AbstractEvent createEvent(DiscoveryItem localDi, Integer secondsSpent) {
    VmwareDiscoveryItem di = (VmwareDiscoveryItem) localDi;
    // is vcenter or esx
    VirtualCenter existingVc = null;
    try {
      existingVc = virtualCenterService.getWithDiscoveryItem(di);
    } catch (Throwable t) {
      alerter.error(t);
    }

    DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
    discoveryItemEventInfo
        .setItemType(Lang.get(existingVc != null ? "name.vmware.vcenter" : "name.vmware.esx"))
        .setName(di.getHost())
        .setTitle(Lang.get("name.vmware"));
    // A non-null secondsSpent means the update has finished. It yields DiscoveryItemUpdatedEvent,
    // carrying the duration and the pending flag from the item's change status. A null value
    // yields DiscoveryItemUpdateStartedEvent.
    if (secondsSpent != null) {
      return new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, secondsSpent, di, di.getStateInfo().getChangeStatus()
          .createIsPending());
    } else {
      return new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo);
    }
  }

  /**
   * An item counts as free when monitoringService does not report its vid as monitored under the
   * VMware hypervisor type.
   */
  @Override
  protected boolean isFreeOfMonitored(Identifiable item) throws Exception {
    return !monitoringService.isMonitoringItem(InventoryTypeService.toVid(item), getHvType());
  }

  /**
   * Only VMs can be held here. A VM is free when no VmwareDeploymentInfo refers to it through
   * VM_FIELD, that is, when it hosts no deployed transporter. Every other type of item counts as
   * free.
   */
  @Override
  protected boolean isFreeOfOthers(Identifiable item) {
    // check if this vm is belong to others
    return !(item instanceof VirtualMachine)
        || gr.getInstanceCount(VmwareDeploymentInfo.class, null, VmwareDeploymentInfo.VM_FIELD, item) == 0;
  }

  /**
   * An ESX host that has a VmwareIoFilterDaemonInfo record is held. Hosts without one, and every
   * non-host item, are free.
   */
  @Override
  protected boolean isFreeIoFilterDaemon(Identifiable item) {
    if (item instanceof EsxHost) {
      VmwareIoFilterDaemonInfo vmwareIoFilterInfoExist = gr.getSingleByAttribute(VmwareIoFilterDaemonInfo.class, null,
          "esxHost", item);
      if (vmwareIoFilterInfoExist != null) {
        return false;
      }
    }

    return true;
  }

  /**
   * Copies the master discovery item's tags into the tenant. The master item is loaded by the id
   * inside di's masterTenantVid, and its tags are read before the closure, in the caller's
   * context. Inside runAsSystem, each master tag either updates the tenant tag that findOldOne
   * returns for its vid, or is cloned under that vid and bound to the tenant item. All of them are
   * saved in one call; tags that no longer exist are handled by removeTags.
   */
  private void scanTags(VmwareDiscoveryItem di, String tenantUuid) throws Exception {
    Object diMaster = gr.get(getDiscoverItemClass(), InventoryTypeService.getIdFromVid(di.getMasterTenantVid()));
    List<Tag> tagsMaster = gr.getMultipleByAttribute(Tag.class, null, Tag.COLUMN_DISCOVERY_ITEM, diMaster);
    new RunAsClosure() {
      @Override
      public <T> T execute() {
        List<Tag> tagList = new ArrayList<>();
        List<Tag> olds = gr.getMultipleByAttribute(Tag.class, null, Tag.COLUMN_DISCOVERY_ITEM, di);
        for (Tag tag : tagsMaster) {
          String masterVid = InventoryTypeService.toVid(tag);
          Optional<Tag> findOne = findOldOne(olds, masterVid);
          // When findOldOne finds a match, that tag is updated in place, so repeated scans do not
          // add duplicates. Only new clones have their discovery item set, because a matched tag
          // already carries the tenant item.
          Tag vd = findOne.isPresent() ? (Tag) findOne.get().updateItem(tag) : ((Tag) tag.cloneInstance(masterVid))
              .setDiscoveryItem(di);
          tagList.add(vd);
        }
        gr.save(tagList);
        return null;
      }
    }.runAsSystem(tenantUuid);
  }

  /**
   * Removal half of the tag sync. It collects the vids of the current master tags, then, inside
   * the tenant closure, removes whichever tenant tags of di findRemoves selects against those
   * vids.
   */
  private void removeTags(VmwareDiscoveryItem di, String tenantUuid) throws Exception {
    Object diMaster = gr.get(getDiscoverItemClass(), InventoryTypeService.getIdFromVid(di.getMasterTenantVid()));
    List<Tag> tagsMaster = gr.getMultipleByAttribute(Tag.class, null, Tag.COLUMN_DISCOVERY_ITEM, diMaster);
    List<String> vids = tagsMaster.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
    new RunAsClosure() {
      @Override
      public <T> T execute() {
        List<Tag> nows = gr.getMultipleByAttribute(Tag.class, null, Tag.COLUMN_DISCOVERY_ITEM, di);
        gr.remove(findRemoves(nows, vids));
        return null;
      }
    }.runAsSystem(tenantUuid);
  }

  // virtual machine

  private VirtualMachine deleteVm(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
    // Removes a tenant VM unless isVidReadyForDeleting refuses. In that case the failure is logged
    // and the VM is returned unchanged; it is not marked NOT_FOUND, unlike hosts, pools, folders,
    // clusters, networks and datastores. Otherwise the disks, NICs and deployment link are cleared
    // inside the tenant closure, and removeLocalItem's result is returned. Any Throwable is logged
    // and the VM is returned.
    VirtualMachine vm = (VirtualMachine) item;
    try {
      // check condition
      if (!isVidReadyForDeleting(vm, removingParent, tenantUuid)) {
        logChildItemDeletedFailed(vm, removingParent, tenantUuid);
        return vm;
      }
      return new RunAsClosure() {
        @Override
        public <T> T execute() {
          // Disks and NICs that point at the VM are removed before the VM. If the VM hosts a
          // transporter, the TransporterHost link is cleared and the deployment info removed, in
          // the same order as removeDependentItemsInside.
          gr.removeByAttribute(VirtualDisk.class, null, "installedInVm", vm);
          gr.removeByAttribute(VirtualNic.class, null, "installedInVm", vm);
          VmwareDeploymentInfo deploymentInfo = gr.getSingleByAttribute(VmwareDeploymentInfo.class, null,
              VmwareDeploymentInfo.VM_FIELD, vm);
          if (deploymentInfo != null) {
            TransporterHost tran = gr.getSingleByAttribute(TransporterHost.class, null, "vmwareDeploymentInfo",
                deploymentInfo);
            tran.setVmwareDeploymentInfo(null);
            gr.save(tran);
            gr.remove(deploymentInfo);
          }
          return (T) removeLocalItem(vm, removingParent, tenantUuid);
        }
      }.runAsSystem(tenantUuid);
    } catch (Throwable t) {
      alerter.error(t);
    }

    return vm;
  }

  private void updateIpAddressForVm(VirtualMachine vm1, VirtualMachine vm2) {
    if (CollectionUtils.isNotNullAndNotEmpty(vm1.getIpAddresses())) {
      vm2.setIpAddresses(Collections.singletonList(vm1.getIpAddresses().get(0)));
    } else {
      vm2.setIpAddresses(null);
    }
  }

  /**
   * Syncs one tenant VM from its master and returns the saved VM. The master is loaded by the id
   * in masterTenantVid, with its IP addresses and tags initialized inside a read closure so they
   * can be read afterwards. A tenant VM that already has an id is merged with updateItem. A VM
   * without an id skips the merge and is saved with its links set from the master.
   */
  @Override
  protected VirtualMachine updateVm(com.company.product.services.hypervisor.interfaces.VirtualMachine vm1,
      String tenantUuid) throws Exception {
    // copy from master
    VirtualMachine vm = (VirtualMachine) vm1;
    final String masterTenantVid = vm.getMasterTenantVid();
    VirtualMachine vmMaster = gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T> T execute() {
        VirtualMachine virtualMachine = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(masterTenantVid));
        gr.initialize(virtualMachine.getIpAddresses());
        gr.initialize(virtualMachine.getTags());
        return (T) gr.reattach(virtualMachine);
      }
    });

    if (vm.getId() != null) {
      vm.updateItem(vmMaster);
    }

    // The master's parent links are turned into vids before the tenant closure runs. Inside the
    // closure each vid is matched against masterTenantVid, so the tenant VM points at tenant
    // copies and never at master objects.
    final String datastoreVid = vmMaster.getConfigLocation() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(vmMaster
        .getConfigLocation())) : null;
    final String hostVid = vmMaster.getHost() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(vmMaster.getHost()))
        : null;
    final String clusterVid = vmMaster.getCluster() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(vmMaster
        .getCluster())) : null;
    final String folderVid = vmMaster.getFolder() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(vmMaster
        .getFolder())) : null;
    final String resourcePoolVid = vmMaster.getResourcePool() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(vmMaster
        .getResourcePool())) : null;
    final List tagMasterVids = vmMaster.getTags() != null ? vmMaster.getTags().stream()
        .map(InventoryTypeService::toVid).collect(Collectors.toList()) : null;

    VirtualMachine returnVm = new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        // The config datastore is set only when the master has one. With none, the tenant VM keeps
        // its current value, whereas host, cluster, pool and folder are cleared to null.
        if (datastoreVid != null) {
          vm.setConfigLocation(gr.getSingleByAttribute(Datastore.class, null, "masterTenantVid", datastoreVid));
        }
        if (hostVid != null) {
          // The host is created or refreshed rather than only looked up, so a VM can land on a
          // host the tenant had no copy of yet. If the master host is missing,
          // createOrUpdateEsxHost can return null and the link is cleared.
          EsxHost tenantEsxHost = createOrUpdateEsxHost(InventoryTypeService.toVid(vmMaster.getHost()), tenantUuid);
          vm.setHost(tenantEsxHost);
        } else {
          vm.setHost(null);
        }

        // A missing tenant cluster or pool is tolerated. The link becomes null, and a no-data
        // warning names the VM's master vid and the missing master vid.
        if (clusterVid != null) {
          Cluster localCluster = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", clusterVid);
          vm.setCluster(localCluster);
          if (localCluster == null) {
            alerter.l7warn("services.mt.no.data.error", VirtualMachine.class.getSimpleName(), masterTenantVid,
                clusterVid);
          }
        } else {
          vm.setCluster(null);
        }
        if (resourcePoolVid != null) {
          ResourcePool localRp = gr.getSingleByAttribute(ResourcePool.class, null, "masterTenantVid", resourcePoolVid);
          vm.setResourcePool(localRp);
          if (localRp == null) {
            alerter.l7warn("services.mt.no.data.error", VirtualMachine.class.getSimpleName(), masterTenantVid,
                resourcePoolVid);
          }
        } else {
          vm.setResourcePool(null);
        }
        // Folders get one more attempt. A missing tenant folder is created from the master by
        // createVmFolder. An existing VM folder has its name and condition refreshed by
        // updateVmFolder. The no-data warning is raised, and the link left null, only when
        // createVmFolder returns null.
        if (folderVid != null) {
          Folder localFolder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVid);
          vm.setFolder(localFolder);
          if (localFolder == null) {
            Long folderId = createVmFolder(folderVid, tenantUuid);
            if (folderId == null) {
              alerter.l7warn("services.mt.no.data.error", VirtualMachine.class.getSimpleName(), masterTenantVid,
                  folderVid);
            } else {
              vm.setFolder(gr.get(Folder.class, folderId));
            }
          } else if (localFolder.isVmFolder()) {
            updateVmFolder(localFolder, tenantUuid);
          }
        } else {
          vm.setFolder(null);
        }

        // Tags are matched with masterTenantVid IN the master tag vids, so only tag copies that
        // scanTags has already made end up on the VM. A null or empty master tag list clears the
        // VM's tags.
        if (CollectionUtils.isNotNullAndNotEmpty(tagMasterVids)) {
          ArrayList<FilterCriterion> criteria = new ArrayList<>();
          FilterCriterion typeFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN);
          criteria.add(typeFilter);
          criteria.get(0).setValues(tagMasterVids);
          ListResult list = gr.getList(Tag.class, Filter.create(criteria));
          vm.setTags(list.getList());
        } else {
          vm.setTags(null);
        }

        updateIpAddressForVm(vmMaster, vm);
        return (T) gr.save(vm);
      }
    }.runAsSystem(tenantUuid);

    return returnVm;
  }

  /**
   * Creates the tenant copy of a master VM folder and returns its id. It returns null, with a
   * warning, when the vid holds no valid id, the folder does not exist, or the folder is not a VM
   * folder. The lookup and clone run under runAsMaster, and updateFolder saves the clone under
   * runAsSystem with its links resolved to tenant copies. Any Throwable is logged and gives null.
   */
  private Long createVmFolder(String folderMasterVid, String tenantUuid) {
    try {
      return new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          Long idMaster = InventoryTypeService.getIdFromVid(folderMasterVid);
          if (!ValidationUtils.isValidId(idMaster)) {
            alerter.l7warn("common.error.valid.vid", folderMasterVid);
            return null;
          }
          Folder folder = gr.get(Folder.class, idMaster);
          if (folder == null) {
            alerter.l7warn("services.mt.refresh.host.not.found", idMaster);
            return null;
          }

          if (!folder.isVmFolder()) {
            alerter.l7warn("services.mt.vmware.not.vm.folder", folder.getName(), folder.getId());
            return null;
          }
          Folder folderLocal = (Folder) folder.cloneInstance(folderMasterVid);
          folderLocal = updateFolder(folderLocal, tenantUuid);

          return (T) folderLocal.getId();
        }

      }.runAsMaster();
    } catch (Throwable t) {
      alerter.error(t);
      return null;
    }
  }

  /**
   * Makes sure the tenant has a current copy of the master host with this vid, and returns that
   * copy. The tenant host, with its networks and datastores, is read first in the caller's
   * context. Then, under runAsMasterSystem, the master host is loaded: it is cloned and saved when
   * no tenant copy exists, or merged and saved only when sameExsHostInfo reports a difference. The
   * final lookup by masterTenantVid returns null when neither a copy nor a master exists.
   */
  private EsxHost createOrUpdateEsxHost(String masterEsxHostVid, String tenantUuid) throws Exception {
    EsxHost tenantEsxHost = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", masterEsxHostVid);
    // With no tenant host, empty lists stand in. They are never compared, because that case takes
    // the clone path.
    List<Network> networks = tenantEsxHost == null ? new ArrayList<>(0) : esxHostService.getNetworks(tenantEsxHost);
    List<Datastore> datastores = tenantEsxHost == null ? new ArrayList<>(0) : esxHostService
        .getDatastores(tenantEsxHost);
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        EsxHost masterEsxHost = (EsxHost) InventoryUtils.get(gr, masterEsxHostVid);

        if (masterEsxHost != null) {
          List<Network> masterNetworks = esxHostService.getNetworks(masterEsxHost);
          List<Datastore> masterDatastores = esxHostService.getDatastores(masterEsxHost);
          if (tenantEsxHost == null) {
            EsxHost newEsxHost = (EsxHost) masterEsxHost.cloneInstance(masterEsxHostVid);
            updateEsxHost(newEsxHost, tenantUuid);
          } else {
            // Unchanged hosts are not saved again. This avoids a write on every VM that sits on
            // the same host during one assignment pass.
            boolean sameInfo = sameExsHostInfo(tenantEsxHost, networks, datastores, masterEsxHost, masterNetworks,
                masterDatastores);
            if (!sameInfo) {
              EsxHost existEsxHost = (EsxHost) tenantEsxHost.updateItem(masterEsxHost);
              updateEsxHost(existEsxHost, tenantUuid);
            }
          }
        }

        return null;
      }

    }.runAsMasterSystem();
    return gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", masterEsxHostVid);
  }

  // ESX HOST

  private boolean sameExsHostInfo(EsxHost tenantEsxHost, List<Network> tenantNetworks, List<Datastore> tenantDatastores,
      EsxHost masterEsxHost, List<Network> masterNetworks, List<Datastore> masterDatastores) {
    // same esx host info
    boolean sameHost = tenantEsxHost.sameInfo(masterEsxHost);
    // same networks
    boolean sameNetwork = Objects.isNull(tenantNetworks) && Objects.isNull(masterNetworks);

    // Networks count as equal when both lists are null, or both are empty (null counts as size 0).
    // Otherwise they are equal when the sizes match and every tenant network has a sameInfo match
    // among the master networks.
    if (!sameNetwork) {
      int size1 = Objects.isNull(tenantNetworks) ? 0 : tenantNetworks.size();
      int size2 = Objects.isNull(masterNetworks) ? 0 : masterNetworks.size();
      sameNetwork = size1 == size2 && size1 == 0;
      if (!sameNetwork) {
        sameNetwork = size1 == size2 && tenantNetworks.stream().allMatch(
            tenantNetwork -> masterNetworks.stream().anyMatch(masterNetwork -> masterNetwork
                .sameInfo(tenantNetwork)));
      }
    }
    // same datastores
    boolean sameDatastore = Objects.isNull(tenantDatastores) && Objects.isNull(masterDatastores);
    // Datastores follow the same rule as networks. Example: tenant [A, A] against master [A, B]
    // counts as equal when A matches, because the sizes agree and each tenant entry finds some
    // match, even though B is never checked.
    if (!sameDatastore) {
      int size1 = Objects.isNull(tenantDatastores) ? 0 : tenantDatastores.size();
      int size2 = Objects.isNull(masterDatastores) ? 0 : masterDatastores.size();
      sameDatastore = size1 == size2 && size1 == 0;
      if (!sameDatastore) {
        sameDatastore = size1 == size2 && tenantDatastores.stream().allMatch(
            tenantDatastore -> masterDatastores.stream().anyMatch(masterDatastore -> masterDatastore
                .sameInfo(tenantDatastore)));
      }
    }

    // All three parts must match. Any difference makes createOrUpdateEsxHost merge the master into
    // the tenant host and save it.
    return sameHost && sameNetwork && sameDatastore;
  }

  /**
   * Saves a tenant host synced from the master host named by its masterTenantVid. The master is
   * loaded with its datastores and networks initialized, and their vids are collected. A host with
   * an id is merged from the master and given the tenant datastores and networks matching those
   * vids. A new host also has its VC, datacenter, cluster and folder resolved from master vids.
   * Both paths log the assigned node and return the saved host.
   */
  private EsxHost updateEsxHost(EsxHost esxHost, String tenantUuid) throws Exception {
    final String masterTenantVid = esxHost.getMasterTenantVid();
    EsxHost esxHostMaster = gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T> T execute() {
        EsxHost esxHost = gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(masterTenantVid));
        gr.initialize(esxHost.getDatastores());
        gr.initialize(esxHost.getNetworks());
        return (T) gr.reattach(esxHost);
      }
    });

    final List datastoreMasterVids = esxHostMaster.getDatastores() != null ? esxHostMaster.getDatastores().stream()
        .map(InventoryTypeService::toVid).collect(Collectors.toList()) : null;
    final List networkMasterVids = esxHostMaster.getNetworks() != null ? esxHostMaster.getNetworks().stream()
        .map(InventoryTypeService::toVid).collect(Collectors.toList()) : null;
    // One IN criterion is shared by the datastore and network queries. Its values are replaced
    // right before each getList, so each query must run straight after its own setValues call.
    ArrayList<FilterCriterion> criteria = new ArrayList<>();
    FilterCriterion typeFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN);
    criteria.add(typeFilter);

    if (esxHost.getId() != null) {
      EsxHost updatedEsxHost = new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          esxHost.updateItem(esxHostMaster);
          // A null or empty master list leaves the tenant host's list as it was rather than
          // clearing it.
          if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
            criteria.get(0).setValues(datastoreMasterVids);
            ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
            esxHost.setDatastores(list.getList());
          }

          if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
            criteria.get(0).setValues(networkMasterVids);
            ListResult list = gr.getList(Network.class, Filter.create(criteria));
            esxHost.setNetworks(list.getList());
          }

          return (T) gr.save(esxHost);
        }
      }.runAsSystem(tenantUuid);
      alerter.l7info("services.mt.assigned.node", InventoryTypeService.toVid(updatedEsxHost), tenantUuid);
      return updatedEsxHost;
    }

    final String clusterVidMaster = esxHostMaster.getCluster() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(esxHostMaster.getCluster())) : null;
    final String folderVidMaster = esxHostMaster.getFolder() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(esxHostMaster.getFolder())) : null;
    final String dataCenterVidMaster = esxHostMaster.getDatacenter() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(esxHostMaster.getDatacenter())) : null;
    final String vcVidMaster = esxHostMaster.getVirtualCenter() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(esxHostMaster.getVirtualCenter())) : null;

    // VC and datacenter are set only when the master has them. A missing tenant cluster clears the
    // link and warns; a master with no folder leaves the tenant folder untouched, while a missing
    // tenant folder warns and leaves the link null.
    EsxHost newEsxHost = new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        if (vcVidMaster != null) {
          esxHost.setVirtualCenter(gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster));
        }

        if (dataCenterVidMaster != null) {
          esxHost.setDatacenter(gr
              .getSingleByAttribute(Datacenter.class, null, "masterTenantVid", dataCenterVidMaster));
        }

        if (clusterVidMaster != null) {
          Cluster localCluster = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", clusterVidMaster);
          esxHost.setCluster(localCluster);
          if (localCluster == null) {
            alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, clusterVidMaster);
          }
        } else {
          esxHost.setCluster(null);
        }

        if (folderVidMaster != null) {
          Folder localFolder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
          esxHost.setFolder(localFolder);
          if (localFolder == null) {
            alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, folderVidMaster);
          }
        }

        if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
          criteria.get(0).setValues(datastoreMasterVids);
          ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
          esxHost.setDatastores(list.getList());
        }

        if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
          criteria.get(0).setValues(networkMasterVids);
          ListResult list = gr.getList(Network.class, Filter.create(criteria));
          esxHost.setNetworks(list.getList());
        }
        return (T) gr.save(esxHost);
      }
    }.runAsSystem(tenantUuid);
    alerter.l7info("services.mt.assigned.node", InventoryTypeService.toVid(newEsxHost), tenantUuid);
    return newEsxHost;

  }

  /**
   * Deletes a tenant host after the VMs on it and the resource pools under it. If
   * isVidReadyForDeleting refuses, the host is marked NOT_FOUND with the current time, saved and
   * returned. Otherwise VMs and then pools are deleted with the host as their removing parent. The
   * host is removed only when deleteList reports no failed child; otherwise the host itself is
   * returned. Any Throwable is logged and the host is returned.
   */
  private EsxHost deleteExsHost(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
    EsxHost esxHost = (EsxHost) item;
    try {
      if (!isVidReadyForDeleting(esxHost, removingParent, tenantUuid)) {
        esxHost.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        esxHost.setUpdated(DatetimeUtils.getCurrentDatetime());
        EsxHost saved = gr.save(esxHost);
        logChildItemDeletedFailed(esxHost, removingParent, tenantUuid);
        return saved;
      }
      return (EsxHost) new RunAsClosure() {
        @Override
        public <T> T execute() {
          List<Identifiable> itemsDeletedFail = new ArrayList<>();
          List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "host", esxHost);
          itemsDeletedFail.addAll(deleteList(vms, esxHost, tenantUuid, deleteVmFunction));
          List<ResourcePool> rps = gr.getMultipleByAttribute(ResourcePool.class, null, "esxHost", esxHost);
          itemsDeletedFail.addAll(deleteList(rps, esxHost, tenantUuid, deleteRpFunction));
          return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? (T) removeLocalItem(esxHost, removingParent,
              tenantUuid)
              : (T) esxHost;
        }
      }.runAsSystem(tenantUuid);

    } catch (Throwable t) {
      alerter.error(t);
    }

    return esxHost;
  }

  // RESOURCE POOL
  private ResourcePool updateResourcePool(ResourcePool resourcePool, String tenantUuid) throws Exception {
    // Syncs a tenant resource pool from its master, loaded by the id inside masterTenantVid.
    final String masterTenantVid = resourcePool.getMasterTenantVid();
    final ResourcePool resourcePoolMaster = gr.get(ResourcePool.class, InventoryTypeService.getIdFromVid(masterTenantVid));

    // An existing pool is merged from the master by saveItem and returned without touching its
    // links.
    if (resourcePool.getId() != null) {
      return saveItem(resourcePool, resourcePoolMaster, tenantUuid);
    }

    // For a new pool, each master link becomes a vid and is applied only when the master has it. A
    // missing tenant datacenter, cluster, host or parent pool leaves that link null and logs a
    // no-data warning naming both vids.
    final String datacenterVidMaster = resourcePoolMaster.getDatacenter() != null ? InventoryTypeService
        .toVid((Identifiable) gr.reattach(resourcePoolMaster.getDatacenter())) : null;
    final String clusterVidMaster = resourcePoolMaster.getCluster() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(resourcePoolMaster.getCluster())) : null;
    final String esxHostVidMaster = resourcePoolMaster.getEsxHost() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(resourcePoolMaster.getEsxHost())) : null;
    final String rpParentVidMaster = resourcePoolMaster.getResourcePool() != null ? InventoryTypeService
        .toVid((Identifiable) gr.reattach(resourcePoolMaster.getResourcePool())) : null;

    return new RunAsClosure() {
      @Override
      public <T> T execute() {
        if (datacenterVidMaster != null) {
          Datacenter localDatacenter = gr.getSingleByAttribute(Datacenter.class, null, "masterTenantVid",
              datacenterVidMaster);
          resourcePool.setDatacenter(localDatacenter);
          if (localDatacenter == null) {
            alerter.l7warn("services.mt.no.data.error", ResourcePool.class.getSimpleName(), masterTenantVid,
                datacenterVidMaster);
          }
        }
        if (clusterVidMaster != null) {
          Cluster localCluster = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", clusterVidMaster);
          resourcePool.setCluster(localCluster);
          if (localCluster == null) {
            alerter.l7warn("services.mt.no.data.error", ResourcePool.class.getSimpleName(), masterTenantVid,
                clusterVidMaster);
          }
        }

        if (esxHostVidMaster != null) {
          EsxHost localHost = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", esxHostVidMaster);
          resourcePool.setEsxHost(localHost);
          if (localHost == null) {
            alerter.l7warn("services.mt.no.data.error", ResourcePool.class.getSimpleName(), masterTenantVid,
                esxHostVidMaster);
          }
        }

        if (rpParentVidMaster != null) {
          ResourcePool localRp = gr.getSingleByAttribute(ResourcePool.class, null, "masterTenantVid", rpParentVidMaster);
          resourcePool.setResourcePool(localRp);
          if (localRp == null) {
            alerter.l7warn("services.mt.no.data.error", ResourcePool.class.getSimpleName(), masterTenantVid,
                rpParentVidMaster);
          }
        }
        return (T) gr.save(resourcePool);
      }

    }.runAsSystem(tenantUuid);
  }

  /**
   * Same guard as the host delete. On success, the VMs in the pool and then its child pools are
   * deleted, and child pools recurse through deleteRpFunction. The pool is removed only if every
   * child went. Only Exception is caught here, so an Error still propagates to the caller.
   */
  private ResourcePool deleteResourcePool(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
    ResourcePool rp = (ResourcePool) item;

    try {
      if (!isVidReadyForDeleting(rp, removingParent, tenantUuid)) {
        rp.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        rp.setUpdated(DatetimeUtils.getCurrentDatetime());
        ResourcePool saved = gr.save(rp);
        logChildItemDeletedFailed(rp, removingParent, tenantUuid);
        return saved;
      }
      return (ResourcePool) new RunAsClosure() {
        @Override
        public <T> T execute() {
          List<Identifiable> itemsDeletedFail = new ArrayList<>();
          List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "resourcePool", rp);
          itemsDeletedFail.addAll(deleteList(vms, rp, tenantUuid, deleteVmFunction));
          List<ResourcePool> rpChildren = gr.getMultipleByAttribute(ResourcePool.class, null, "resourcePool", rp);
          itemsDeletedFail.addAll(deleteList(rpChildren, rp, tenantUuid, deleteRpFunction));
          return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? (T) removeLocalItem(rp, removingParent,
              tenantUuid) : (T) rp;
        }
      }.runAsSystem(tenantUuid);
    } catch (Exception e) {
      alerter.error(e);
    }
    return rp;
  }

  // VC

  private VirtualCenter updateVc(VirtualCenter item, String tenantUuid) throws Exception {
    // An existing VC is merged through saveItem. A new one is linked to the tenant discovery item
    // whose masterTenantVid equals the vid of the master VC's discovery item, and is then saved.
    final String masterTenantVid = item.getMasterTenantVid();
    final VirtualCenter vcMaster = gr.get(VirtualCenter.class, InventoryTypeService.getIdFromVid(masterTenantVid));

    if (item.getId() != null) {
      return saveItem(item, vcMaster, tenantUuid);
    }

    final String discoveryItemVid = vcMaster.getDiscoveryItem() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(vcMaster.getDiscoveryItem())) : null;
    return new RunAsClosure() {
      @Override
      public <T> T execute() {
        if (discoveryItemVid != null) {
          item.setDiscoveryItem(gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, "masterTenantVid",
              discoveryItemVid));
        }
        return (T) gr.save(item);
      }
    }.runAsSystem(tenantUuid);
  }

  /**
   * Looks up the tenant VC by master vid, then deletes its hosts, clusters, folders and
   * datacenters in that order. The VC itself is removed only if none of them failed. The closure
   * returns either removeLocalItem's result or the VC itself.
   */
  private void deleteVc(final String masterVid, final String tenantUuid) throws Exception {
    VirtualCenter vc = new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        List<Identifiable> itemsDeletedFail = new ArrayList<>();
        VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", masterVid);
        List<EsxHost> listEsxHost = gr.getMultipleByAttribute(EsxHost.class, null, "virtualCenter", vc);
        itemsDeletedFail.addAll(deleteList(listEsxHost, vc, tenantUuid, deleteHostFunction));
        List<Cluster> clusters = gr.getMultipleByAttribute(Cluster.class, null, "virtualCenter", vc);
        itemsDeletedFail.addAll(deleteList(clusters, vc, tenantUuid, deleteClusterFunction));
        List<Folder> folders = gr.getMultipleByAttribute(Folder.class, null, "virtualCenter", vc);
        itemsDeletedFail.addAll(deleteList(folders, vc, tenantUuid, deleteFolderFunction));
        List<Datacenter> datacenters = gr.getMultipleByAttribute(Datacenter.class, null, "virtualCenter", vc);
        itemsDeletedFail.addAll(deleteList(datacenters, vc, tenantUuid, deleteDatacenterFunction));
        return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? (T) removeLocalItem(vc, null, tenantUuid) : (T) vc;

      }

    }.runAsSystem(tenantUuid);

    // The cannot-unassign warning is raised for any non-null result, so it is skipped only when
    // removeLocalItem returns null.
    if (vc != null) {
      alerter.l7warn(
          "services.mt.cannot.unassign.item.in.used",
          masterVid,
          tenantUuid);
    }
  }

  // FOLDER

  private Folder updateFolder(Folder item, String tenantUuid) throws Exception {
    // An existing folder is merged through saveItem. A new folder has its VC, parent folder and
    // datacenter resolved to tenant copies by master vid. A missing copy silently leaves that link
    // null, with no warning.
    final String masterTenantVid = item.getMasterTenantVid();
    final Folder folderMaster = gr.get(Folder.class, InventoryTypeService.getIdFromVid(masterTenantVid));

    if (item.getId() != null) {
      return saveItem(item, folderMaster, tenantUuid);
    }

    final String vcVidMaster = folderMaster.getVirtualCenter() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(folderMaster.getVirtualCenter())) : null;
    final String folderParentVidMaster = folderMaster.getFolder() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(folderMaster.getFolder())) : null;
    final String datacenterVidMaster = folderMaster.getDatacenter() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(folderMaster.getDatacenter())) : null;
    return new RunAsClosure() {
      @Override
      public <T> T execute() {
        if (vcVidMaster != null) {
          item.setVirtualCenter(gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster));
        }
        if (folderParentVidMaster != null) {
          item.setFolder(gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderParentVidMaster));
        }

        if (datacenterVidMaster != null) {
          item.setDatacenter(gr
              .getSingleByAttribute(Datacenter.class, null, "masterTenantVid", datacenterVidMaster));
        }

        return (T) gr.save(item);
      }
    }.runAsSystem(tenantUuid);
  }

  // VM FOLDER
  private void updateVmFolder(Folder localFolder, String tenantUuid) {
    // Refreshes only the name and condition of a tenant VM folder from its master. The master is
    // cloned under runAsMaster, and the two fields are copied onto localFolder and saved in the
    // caller's context. Errors are logged and not rethrown, so updateVm carries on.
    try {
      final String folderMasterVid = localFolder.getMasterTenantVid();
      // clone from master
      Folder cloneFromMaster = new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          Long idMaster = InventoryTypeService.getIdFromVid(folderMasterVid);
          Folder folder = gr.get(Folder.class, idMaster);
          Folder folderLocal = (Folder) folder.cloneInstance(folderMasterVid);
          return (T) folderLocal;
        }
      }.runAsMaster();

      localFolder.setName(cloneFromMaster.getName()).setCondition(cloneFromMaster.getCondition());
      gr.save(localFolder);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Deletes the VMs, hosts, clusters, subfolders and datacenters inside a tenant folder, then the
   * folder. Subfolders recurse through deleteFolderFunction. Refusal by the readiness check marks
   * the folder NOT_FOUND instead. removeLocalItem receives null as the removing parent here, as in
   * deleteVc.
   */
  private Folder deleteFolder(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
    Folder folder = (Folder) item;
    try {
      if (!isVidReadyForDeleting(folder, removingParent, tenantUuid)) {
        folder.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        folder.setUpdated(DatetimeUtils.getCurrentDatetime());
        Folder saved = gr.save(folder);
        logChildItemDeletedFailed(folder, removingParent, tenantUuid);
        return saved;
      }
      return (Folder) new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          List<Identifiable> itemsDeletedFail = new ArrayList<>();
          List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "folder", folder);
          itemsDeletedFail.addAll(deleteList(vms, folder, tenantUuid, deleteVmFunction));
          List<EsxHost> hosts = gr.getMultipleByAttribute(EsxHost.class, null, "folder", folder);
          itemsDeletedFail.addAll(deleteList(hosts, folder, tenantUuid, deleteHostFunction));
          List<Cluster> clusters = gr.getMultipleByAttribute(Cluster.class, null, "folder", folder);
          itemsDeletedFail.addAll(deleteList(clusters, folder, tenantUuid, deleteClusterFunction));
          List<Folder> folders = gr.getMultipleByAttribute(Folder.class, null, "folder", folder);
          itemsDeletedFail.addAll(deleteList(folders, folder, tenantUuid, deleteFolderFunction));
          List<Datacenter> dcs = gr.getMultipleByAttribute(Datacenter.class, null, "folder", folder);
          itemsDeletedFail.addAll(deleteList(dcs, folder, tenantUuid, deleteDatacenterFunction));
          return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? (T) removeLocalItem(folder, null, tenantUuid)
              : (T) folder;
        }
      }.runAsSystem(tenantUuid);

    } catch (Exception e) {
      alerter.error(e);
    }
    return folder;
  }

  // DATA CENTER
  private Datacenter updateDataCenter(Datacenter item, String tenantUuid) throws Exception {

    // An existing datacenter is merged through saveItem. A new one has its discovery item, VC and
    // folder resolved to tenant copies, with a warning only for a missing folder. On either path,
    // processingNode then runs scanForDatacenter on the result.
    final String masterTenantVid = item.getMasterTenantVid();
    final Datacenter dataCenterMaster = gr.get(Datacenter.class, InventoryTypeService.getIdFromVid(masterTenantVid));

    if (item.getId() != null) {
      return saveItem(item, dataCenterMaster, tenantUuid);
    }

    final String discoverItemVidMaster = dataCenterMaster.getDiscoveryItem() != null ? InventoryTypeService
        .toVid((Identifiable) gr.reattach(dataCenterMaster
            .getDiscoveryItem()))
        : null;
    final String vcVidMaster = dataCenterMaster.getVirtualCenter() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(dataCenterMaster
            .getVirtualCenter()))
        : null;
    final String folderVidMaster = dataCenterMaster.getFolder() != null ? InventoryTypeService.toVid((Identifiable) gr
        .reattach(dataCenterMaster
            .getFolder()))
        : null;
    Datacenter datacenter = new RunAsClosure() {
      @Override
      public <T> T execute() {
        if (discoverItemVidMaster != null) {
          item.setDiscoveryItem(gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, "masterTenantVid",
              discoverItemVidMaster));
        }

        if (vcVidMaster != null) {
          item.setVirtualCenter(gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid",
              vcVidMaster));
        }

        if (folderVidMaster != null) {
          Folder localFolder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
          item.setFolder(localFolder);
          if (localFolder == null) {
            alerter.l7warn("services.mt.no.data.error", Datacenter.class.getSimpleName(), masterTenantVid,
                folderVidMaster);
          }
        }
        return (T) gr.save(item);
      }
    }.runAsSystem(tenantUuid);

    return datacenter;
  }

  /**
   * Syncs the datacenter's networks, then its datastore clusters, then its datastores, all from
   * the master datacenter.
   */
  private void scanForDatacenter(Datacenter datacenter, String tenantUuid) throws Exception {
    Datacenter datacenterMaster = gr.get(Datacenter.class, InventoryTypeService.getIdFromVid(datacenter
        .getMasterTenantVid()));
    scanNetworkFromDatacenter(datacenter, datacenterMaster, tenantUuid);
    // Datastore clusters must come before datastores, because a newly cloned datastore looks up
    // its tenant datastore cluster by master vid in scanDataStore.
    scanDatastoreCluster(datacenter, datacenterMaster, tenantUuid);
    scanDataStore(datacenter, datacenterMaster, tenantUuid);
  }

  /**
   * No readiness check is made for a datacenter. Pools, hosts, networks, datastores, datastore
   * clusters, clusters and top-level folders are deleted in that order. The datacenter is removed
   * only when all of them succeeded, and any Throwable is logged.
   */
  private Datacenter deleteDatacenter(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
    Datacenter datacenter = (Datacenter) item;
    try {
      return (Datacenter) new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          List<Identifiable> itemsDeletedFail = new ArrayList<>();
          List<ResourcePool> rps = gr.getMultipleByAttribute(ResourcePool.class, null, "datacenter", datacenter);
          itemsDeletedFail.addAll(deleteList(rps, datacenter, tenantUuid, deleteRpFunction));
          List<EsxHost> esxHosts = gr.getMultipleByAttribute(EsxHost.class, null, "datacenter", datacenter);
          itemsDeletedFail.addAll(deleteList(esxHosts, datacenter, tenantUuid, deleteHostFunction));
          List<Network> networks = gr.getMultipleByAttribute(Network.class, null, "datacenter", datacenter);
          itemsDeletedFail.addAll(deleteList(networks, datacenter, tenantUuid, deleteNetworkFunction));
          List<Datastore> datastores = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", datacenter);
          itemsDeletedFail.addAll(deleteList(datastores, datacenter, tenantUuid, deleteDatastoreFunction));
          List<DatastoreCluster> datastoreClusters = gr.getMultipleByAttribute(DatastoreCluster.class, null,
              "datacenter", datacenter);
          itemsDeletedFail.addAll(deleteList(datastoreClusters, datacenter, tenantUuid, deleteDatastoreClusterFunction));
          List<Cluster> clusters = gr.getMultipleByAttribute(Cluster.class, null, "datacenter", datacenter);
          itemsDeletedFail.addAll(deleteList(clusters, datacenter, tenantUuid, deleteClusterFunction));
          // Only folders with no parent folder are passed here. Nested folders are reached through
          // deleteFolder's own recursion, so none is deleted twice from this list.
          List<Folder> folders = gr.getMultipleByAttribute(Folder.class, null, "datacenter", datacenter, "folder",
              null);
          itemsDeletedFail.addAll(deleteList(folders, datacenter, tenantUuid, deleteFolderFunction));
          return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? (T) removeLocalItem(datacenter, removingParent,
              tenantUuid) : (T) datacenter;
        }
      }.runAsSystem(tenantUuid);

    } catch (Throwable t) {
      alerter.error(t);
    }

    return datacenter;
  }

  // Cluster

  private Cluster updateCluster(Cluster item, String tenantUuid) throws Exception {
    // The master cluster and its IoFilter are read before any tenant work, in the caller's
    // context.
    final String masterTenantVid = item.getMasterTenantVid();
    final Cluster clusterMaster = gr.get(Cluster.class, InventoryTypeService.getIdFromVid(masterTenantVid));
    final IoFilter ioFilterMaster = ioFilterService.getByClusterId(clusterMaster);

    // An existing cluster is merged through saveItem, and its IoFilter is then synced in a
    // separate tenant closure. A new cluster is saved first and its IoFilter synced inside the
    // same closure, because the filter is bound to the saved cluster.
    if (item.getId() != null) {
      Cluster cluster = saveItem(item, clusterMaster, tenantUuid);
      new RunAsClosure() {
        public <T> T execute() throws Exception {
          updateIoFilter(cluster, ioFilterMaster);
          return null;
        }
      }.runAsSystem(tenantUuid);
      return cluster;
    } else {
      final String folderVidMaster = clusterMaster.getFolder() != null ? InventoryTypeService.toVid((Identifiable) gr
          .reattach(clusterMaster.getFolder())) : null;
      final String datacenterVidMaster = clusterMaster.getDatacenter() != null ? InventoryTypeService.toVid((Identifiable) gr
          .reattach(clusterMaster.getDatacenter())) : null;
      final String vcVidMaster = clusterMaster.getVirtualCenter() != null ? InventoryTypeService.toVid((Identifiable) gr
          .reattach(clusterMaster.getVirtualCenter())) : null;

      // Folder and datacenter are resolved with a no-data warning when missing. VC is resolved
      // without a warning.
      return new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          if (folderVidMaster != null) {
            Folder localFolder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
            item.setFolder(localFolder);
            if (localFolder == null) {
              alerter.l7warn("services.mt.no.data.error", Cluster.class.getSimpleName(), masterTenantVid,
                  folderVidMaster);
            }
          }
          if (datacenterVidMaster != null) {
            Datacenter localDatacenter = gr.getSingleByAttribute(Datacenter.class, null, "masterTenantVid",
                datacenterVidMaster);
            item.setDatacenter(localDatacenter);
            if (localDatacenter == null) {
              alerter.l7warn("services.mt.no.data.error", Cluster.class.getSimpleName(), masterTenantVid,
                  datacenterVidMaster);
            }
          }

          if (vcVidMaster != null) {
            item.setVirtualCenter(gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid",
                vcVidMaster));
          }
          Cluster result = gr.save(item);
          updateIoFilter(result, ioFilterMaster);
          return (T) result;
        }
      }.runAsSystem(tenantUuid);
    }
  }

  /**
   * Makes the tenant cluster's IoFilter mirror the master's. It is removed when the master has
   * none, cloned for this cluster when the tenant has none, and otherwise updated in place, then
   * saved. Both callers run it inside a tenant closure.
   */
  private void updateIoFilter(Cluster cluster, IoFilter ioFilterMaster) {
    IoFilter ioFilterItem = ioFilterService.getByClusterId(cluster);
    if (ioFilterMaster == null) {
      if (ioFilterItem != null) {
        gr.remove(ioFilterItem);
      }
    } else {
      if (ioFilterItem == null) {
        ioFilterItem = ioFilterMaster.cloneInstance(cluster);
      } else {
        ioFilterItem.updateItem(ioFilterMaster);
      }

      gr.save(ioFilterItem);
    }
  }

  /**
   * After the usual readiness guard, the cluster's VMs, pools and hosts are deleted, and the
   * cluster is removed only if none failed.
   */
  private Cluster deleteCluster(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
    Cluster cluster = (Cluster) item;
    try {
      if (!isVidReadyForDeleting(cluster, removingParent, tenantUuid)) {
        cluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        cluster.setUpdated(DatetimeUtils.getCurrentDatetime());
        Cluster saved = gr.save(cluster);
        logChildItemDeletedFailed(cluster, removingParent, tenantUuid);
        return saved;
      }
      return (Cluster) new RunAsClosure() {
        @Override
        public <T> T execute() {
          // The IoFilter goes first. An IOFilterServiceException is only logged, so the child
          // cascade still runs.
          try {
            ioFilterService.remove(cluster);
          } catch (IOFilterServiceException e) {
            alerter.error("Delete cluster:" + e.getMessage());
          }
          List<Identifiable> itemsDeletedFail = new ArrayList<>();
          List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "cluster", cluster);
          itemsDeletedFail.addAll(deleteList(vms, cluster, tenantUuid, deleteVmFunction));
          List<ResourcePool> rps = gr.getMultipleByAttribute(ResourcePool.class, null, "cluster", cluster);
          itemsDeletedFail.addAll(deleteList(rps, cluster, tenantUuid, deleteRpFunction));
          List<EsxHost> esxHosts = gr.getMultipleByAttribute(EsxHost.class, null, "cluster", cluster);
          itemsDeletedFail.addAll(deleteList(esxHosts, cluster, tenantUuid, deleteHostFunction));
          return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? (T) removeLocalItem(cluster, removingParent,
              tenantUuid) : (T) cluster;
        }
      }.runAsSystem(tenantUuid);

    } catch (Throwable t) {
      alerter.error(t);
    }

    return cluster;
  }

  // Network

  private void scanNetworkFromDatacenter(Datacenter datacenter, Datacenter dataCenterMaster, String tenantUuid)
      throws Exception {
    // Reconciles a tenant datacenter's networks with the master's. Each master network either
    // updates the tenant network that findOldOne returns for its vid, or is cloned under that vid
    // into this datacenter. Everything is saved in one batch, and then the networks findRemoves
    // picks against the collected vids are deleted. For example, with master networks N1 and N2
    // and a tenant copy of N1 only, the copy of N1 is updated and N2 is cloned.
    List<Network> networkMasters = gr.getMultipleByAttribute(Network.class, null, "datacenter", dataCenterMaster);
    // With no master networks, every tenant network of the datacenter goes through deleteNetwork
    // with a null removing parent.
    if (CollectionUtils.isNullOrEmpty(networkMasters)) {
      new RunAsClosure() {
        @Override
        public <T> T execute() {
          List<Network> removes = gr.getMultipleByAttribute(Network.class, null, "datacenter", datacenter);
          deleteList(removes, null, tenantUuid, deleteNetworkFunction);
          return null;
        }
      }.runAsSystem(tenantUuid);
      return;
    }
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        List<Network> networkList = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        List<Network> olds = gr.getMultipleByAttribute(Network.class, null, "datacenter", datacenter);
        for (Network networkMaster : networkMasters) {
          String masterVid = InventoryTypeService.toVid(networkMaster);
          Optional<Network> findOne = findOldOne(olds, masterVid);
          Network network = findOne.isPresent() ? (Network) findOne.get().updateItem(networkMaster)
              : ((Network) networkMaster.cloneInstance(masterVid)).setDatacenter(datacenter);
          networkList.add(network);
          vids.add(masterVid);
        }
        gr.save(networkList);
        List<Network> removes = findRemoves(olds, vids);
        deleteList(removes, null, tenantUuid, deleteNetworkFunction);
        return null;
      }
    }.runAsSystem(tenantUuid);

  }

  /**
   * Guarded by isNetworkReadyForDeleting rather than isVidReadyForDeleting. When allowed, tenant
   * NICs on the network are removed. Then every host with a masterTenantVid that lists this
   * network is saved without it. The network itself is removed last. Any Throwable is logged and
   * the network is returned.
   */
  private Network deleteNetwork(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
    Network network = (Network) item;
    try {
      if (!isNetworkReadyForDeleting(network, removingParent, tenantUuid)) {
        network.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        network.setUpdated(DatetimeUtils.getCurrentDatetime());
        Network saved = gr.save(network);
        logChildItemDeletedFailed(network, removingParent, tenantUuid);
        return saved;
      }
      return (Network) new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {

          removeByParentObject(VirtualNic.class, tenantUuid, "network", network);
          // drop this network from the tenant esx hosts
          Filter hostFilter = Filter.create(FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL));
          ListResult hosts = gr.getList(EsxHost.class, hostFilter);
          if (CollectionUtils.isNotNullAndNotEmpty(hosts.getList())) {
            List<EsxHost> updateds = new ArrayList<>();
            for (Object host : hosts.getList()) {
              EsxHost updated = (EsxHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                  EsxHost esxHost = gr.get(EsxHost.class, ((Identifiable) host).getId());
                  int numNetworks = esxHost.getNetworks().size();
                  List<Network> collect = esxHost.getNetworks().stream()
                      .filter(n -> !network.getId().equals(n.getId()))
                      .collect(Collectors.toList());
                  // An unchanged size means the host never referenced this network, so null keeps
                  // it out of the save batch. For example, 3 networks filtered down to 3 are
                  // skipped, while 3 filtered down to 2 are saved.
                  if (collect.size() == numNetworks) {
                    return null;
                  }
                  esxHost.setNetworks(collect);
                  return (T) esxHost;
                }
              });

              if (updated != null) {
                updateds.add(updated);
              }
            }

            gr.save(updateds);
          }
          return (T) removeLocalItem(network, removingParent, tenantUuid);
        }
      }.runAsSystem(tenantUuid);
    } catch (Throwable t) {
      alerter.error(t);
    }

    return network;
  }

  // Datastore Cluster

  private void scanDatastoreCluster(Datacenter datacenter, Datacenter dataCenterMaster, String tenantUuid)
      throws Exception {
    // Same reconciliation as for networks, applied to datastore clusters, except that each cluster
    // is saved as it is processed rather than in one batch.
    List<DatastoreCluster> dscMasters = gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter",
        dataCenterMaster);
    if (CollectionUtils.isNullOrEmpty(dscMasters)) {
      // remove all
      new RunAsClosure() {
        @Override
        public <T> T execute() {
          List<DatastoreCluster> removes = gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter",
              datacenter);
          deleteList(removes, null, tenantUuid, deleteDatastoreClusterFunction);
          return null;
        }
      }.runAsSystem(tenantUuid);
      return;
    }
    new RunAsClosure() {
      @Override
      public <T> T execute() {
        List<DatastoreCluster> olds = gr.getMultipleByAttribute(DatastoreCluster.class, null, "datacenter",
            datacenter);
        List<String> vids = new ArrayList<>();
        for (DatastoreCluster datastoreCLusterMaster : dscMasters) {
          String masterVid = InventoryTypeService.toVid(datastoreCLusterMaster);
          Optional<DatastoreCluster> findOne = findOldOne(olds, masterVid);
          DatastoreCluster dsc = findOne.isPresent() ? (DatastoreCluster) findOne.get().updateItem(datastoreCLusterMaster)
              : ((DatastoreCluster) datastoreCLusterMaster.cloneInstance(masterVid)).setDatacenter(datacenter);
          // Each cluster is saved before the next one is looked at. scanDataStore later finds
          // these clusters by masterTenantVid.
          gr.save(dsc);
          vids.add(masterVid);
        }
        List<DatastoreCluster> removes = findRemoves(olds, vids);
        deleteList(removes, null, tenantUuid, deleteDatastoreClusterFunction);
        return null;
      }
    }.runAsSystem(tenantUuid);

  }

  /**
   * Deletes the cluster's datastores first, and removes the cluster only when deleteList reports
   * none failed. Refusal by the readiness check marks it NOT_FOUND instead.
   */
  private DatastoreCluster deleteDataStoreCluster(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
    DatastoreCluster datastoreCluster = (DatastoreCluster) item;
    try {
      if (!isVidReadyForDeleting(datastoreCluster, removingParent, tenantUuid)) {
        datastoreCluster.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        datastoreCluster.setUpdated(DatetimeUtils.getCurrentDatetime());
        DatastoreCluster saved = gr.save(datastoreCluster);
        logChildItemDeletedFailed(datastoreCluster, removingParent, tenantUuid);
        return saved;
      }
      return  (DatastoreCluster) new RunAsClosure() {
        @Override
        public <T> T execute() {
          List<Datastore> datastores = gr.getMultipleByAttribute(Datastore.class, null, "datastoreCluster",
              datastoreCluster);
          List<Identifiable> itemsDeletedFail = deleteList(datastores, datastoreCluster, tenantUuid, deleteDatastoreFunction);
          return CollectionUtils.isNullOrEmpty(itemsDeletedFail)  ? (T) removeLocalItem(datastoreCluster, removingParent, tenantUuid) : (T) datastoreCluster;
        }
      }.runAsSystem(tenantUuid);
    } catch(Throwable t){
      alerter.error(t);
    }
    return datastoreCluster;
  }

  // data stores
  private void scanDataStore(Datacenter datacenter, Datacenter datacenterMaster, String tenantUuid) throws Exception {
    // maps holds the master datastore cluster vid for each master datastore that has one. It is
    // filled inside the read closure, together with initializing each datastore's read-only host
    // ids, so both can be used after the closure ends.
    final Map<Datastore, String> maps = new HashMap<>();
    List<Datastore> dsMasters = gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T> T execute() {
        List<Datastore> collect = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", datacenterMaster);
        for (Datastore d : collect) {
          if (d.getDatastoreCluster() != null) {
            maps.put(d, InventoryTypeService.toVid(d.getDatastoreCluster()));
          }
          gr.initialize(d.getReadOnlyHostMorIds());
        }

        return (T) collect;
      }
    });

    // With no master datastores, every tenant datastore of the datacenter goes through
    // deleteDatastore with a null removing parent.
    if (CollectionUtils.isNullOrEmpty(dsMasters)) {
      new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          List<Datastore> removes = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", datacenter);
          deleteList(removes, null, tenantUuid, deleteDatastoreFunction);
          return null;
        }
      }.runAsSystem(tenantUuid);
      return;
    }

    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        List<Datastore> dsList = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        List<Datastore> olds = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", datacenter);
        for (Datastore dsMaster : dsMasters) {
          String masterVid = InventoryTypeService.toVid(dsMaster);
          Optional<Datastore> findOne = findOldOne(olds, masterVid);
          Datastore ds = findOne.isPresent() ? (Datastore) findOne.get().updateItem(dsMaster)
              : ((Datastore) dsMaster.cloneInstance(masterVid)).setDatacenter(datacenter);
          // Only a newly cloned datastore gets its datastore cluster, looked up by the vid
          // recorded in maps; an existing datastore keeps the cluster it has. The maps key is the
          // same master instance being iterated here.
          if (ds.getId() == null && dsMaster.getDatastoreCluster() != null) {
            DatastoreCluster dsc = gr.getSingleByAttribute(DatastoreCluster.class, null, "masterTenantVid",
                maps.get(dsMaster));
            ds.setDatastoreCluster(dsc);

          }

          // Read-only host ids are copied from the master, or cleared when the master has none.
          if(CollectionUtils.isNotNullAndNotEmpty(dsMaster.getReadOnlyHostMorIds())){
            ds.setReadOnlyHostMorIds(dsMaster.getReadOnlyHostMorIds());
          }else {
            ds.setReadOnlyHostMorIds(null);
          }

          dsList.add(ds);
          vids.add(masterVid);
        }
        gr.save(dsList);
        List<Datastore> removes = findRemoves(olds, vids);
        deleteList(removes, null, tenantUuid, deleteDatastoreFunction);
        return null;
      }
    }.runAsSystem(tenantUuid);
  }

  /**
   * After the readiness guard, tenant disks on the datastore are removed, and VMs whose config
   * lives on it are deleted. Then every host with a masterTenantVid drops this datastore from its
   * list, in the same way as in deleteNetwork. The datastore is removed only when no VM deletion
   * failed.
   */
  private Datastore deleteDataStore(Identifiable item, CanAssignToTenant removingParent, String tenantUuid) {
    Datastore datastore = (Datastore) item;
    try {
      if (!isVidReadyForDeleting(datastore, removingParent, tenantUuid)) {
        datastore.setCondition(Hierarchical.CONDITION.NOT_FOUND);
        datastore.setUpdated(DatetimeUtils.getCurrentDatetime());
        Datastore saved = gr.save(datastore);
        logChildItemDeletedFailed(datastore, removingParent, tenantUuid);
        return saved;
      }
      return (Datastore) new RunAsClosure() {
        @Override
        public <T> T execute() throws Exception {
          List<Identifiable> itemsDeletedFail = new ArrayList<>();
          removeByParentObject(VirtualDisk.class, tenantUuid, "datastore", datastore);
          List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null, "configLocation",
              datastore);
          itemsDeletedFail.addAll(deleteList(vms, datastore, tenantUuid, deleteVmFunction));

          // identity relation with esx host
          FilterCriterion hostFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.NOT_NULL);
          ArrayList<FilterCriterion> hostCriteria = new ArrayList<>();
          hostCriteria.add(hostFilter);
          ListResult hosts = gr.getList(EsxHost.class, Filter.create(hostCriteria));
          if (CollectionUtils.isNotNullAndNotEmpty(hosts.getList())) {
            List<EsxHost> updateds = new ArrayList<>();
            for (Object host : hosts.getList()) {
              EsxHost updated = (EsxHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                  EsxHost esxHost = gr.get(EsxHost.class, ((Identifiable) host).getId());
                  List<Datastore> collect = esxHost.getDatastores().stream()
                      .filter(d -> !datastore.getId().equals(d.getId()))
                      .collect(Collectors.toList());
                  if (collect.size() == esxHost.getDatastores().size()) {
                    return null;
                  }
                  esxHost.setDatastores(collect);
                  return (T) esxHost;
                }
              });
              if (updated != null) {
                updateds.add(updated);
              }
            }

            gr.save(updateds);
          }

          return CollectionUtils.isNullOrEmpty(itemsDeletedFail) ? (T) removeLocalItem(datastore, removingParent,
          tenantUuid)
          : (T) datastore;
        }
      }.runAsSystem(tenantUuid);

    } catch (Throwable t) {
      alerter.error(t);
    }
    return datastore;
  }

  // virtual machine

  @Override
  protected void scanForVm(com.company.product.services.hypervisor.interfaces.VirtualMachine vm1, String tenantUuid)
      throws Exception {
    // Loads the master VM named by the tenant VM's masterTenantVid and syncs NICs, then disks,
    // from it. processingNode calls this right after updateVm.
    VirtualMachine vm = (VirtualMachine) vm1;
    VirtualMachine vmMaster = gr.get(VirtualMachine.class, InventoryTypeService.getIdFromVid(vm.getMasterTenantVid()));

    scanVirtualNics(vm, vmMaster, tenantUuid);
    scanVirtualDisks(vm, vmMaster, tenantUuid);
  }

  /**
   * Reconciles a tenant VM's NICs with the master VM's. With no master NICs, all tenant NICs of
   * the VM are removed. Otherwise each master NIC updates its tenant match or is cloned onto this
   * VM, and all are saved in one batch.
   */
  private void scanVirtualNics(VirtualMachine vm, VirtualMachine vmMaster, String tenantUuid) throws Exception {

    List<VirtualNic> virtualNicMasters = gr.getMultipleByAttribute(VirtualNic.class, null, "installedInVm", vmMaster);

    if (CollectionUtils.isNullOrEmpty(virtualNicMasters)) {
      // remove all
      removeByParentObject(VirtualNic.class, tenantUuid, "installedInVm", vm);
      return;
    }
    new RunAsClosure() {
      public <T> T execute() throws Exception {
        List<VirtualNic> vnList = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        List<VirtualNic> olds = gr.getMultipleByAttribute(VirtualNic.class, null, "installedInVm", vm);
        for (VirtualNic vnMaster : virtualNicMasters) {
          String masterVid = InventoryTypeService.toVid(vnMaster);
          Optional<VirtualNic> findOne = findOldOne(olds, masterVid);
          VirtualNic vn = findOne.isPresent() ? (VirtualNic) findOne.get().updateItem(vnMaster)
              : ((VirtualNic) vnMaster.cloneInstance(masterVid)).setInstalledInVm(vm);
          // The network link is reset to the tenant network with the same master vid whenever the
          // master NIC has one; a missing tenant network sets it to null. A master NIC with no
          // network leaves the tenant NIC's link as it was.
          if (vnMaster.getNetwork() != null) {
            Network network = gr.getSingleByAttribute(Network.class, null, "masterTenantVid",
                InventoryTypeService.toVid(vnMaster.getNetwork()));
            vn.setNetwork(network);
          }

          vnList.add(vn);
          vids.add(masterVid);
        }

        gr.save(vnList);
        // Leftover NICs are removed directly rather than through a delete function, so no
        // readiness check applies to them.
        gr.remove(findRemoves(olds, vids));
        return null;
      }
    }.runAsSystem(tenantUuid);

  }

  /**
   * Same reconciliation as scanVirtualNics, applied to disks, with the datastore link resolved to
   * the tenant datastore by master vid.
   */
  private void scanVirtualDisks(final VirtualMachine vm, final VirtualMachine vmMaster, final String tenantUuid)
      throws Exception {
    final List<VirtualDisk> virtualDiskMasters = gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm",
        vmMaster);

    if (CollectionUtils.isNullOrEmpty(virtualDiskMasters)) {
      // remove all
      removeByParentObject(VirtualDisk.class, tenantUuid, "installedInVm", vm);
      return;
    }
    new RunAsClosure() {
      @Override
      public <T> T execute() {
        List<VirtualDisk> vdList = new ArrayList<>();
        List<String> vids = new ArrayList<>();
        List<VirtualDisk> olds = gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vm);

        for (VirtualDisk vdMaster : virtualDiskMasters) {
          String masterVid = InventoryTypeService.toVid(vdMaster);
          Optional<VirtualDisk> findOne = findOldOne(olds, masterVid);
          VirtualDisk vd = findOne.isPresent() ? (VirtualDisk) findOne.get().updateItem(vdMaster)
              : ((VirtualDisk) vdMaster.cloneInstance(masterVid)).setInstalledInVm(vm);
          if (vdMaster.getDatastore() != null) {
            Datastore datastore = gr.getSingleByAttribute(Datastore.class, null, "masterTenantVid",
                InventoryTypeService.toVid(vdMaster.getDatastore()));
            vd.setDatastore(datastore);
          }
          // The IoFilter is the master disk's object itself and is not mapped to a tenant copy.
          vd.setIoFilter(vdMaster.getIoFilter());
          vdList.add(vd);
          vids.add(masterVid);
        }

        gr.save(vdList);
        gr.remove(findRemoves(olds, vids));
        return null;
      }
    }.runAsSystem(tenantUuid);

  }

  @Override
  public VirtualMachine createVirtualMachineFromLocalToMaster(final CreateVirtualMachineForMasterRequest request)
      throws Exception {
    // Copies a tenant VM up to the master inventory. The tenant VM is loaded with its IP addresses
    // and tags initialized. It is cloned with no master vid, given the request's replica flags and
    // its first IP address, linked to the master parents named by the masterTenantVid of its
    // tenant parents, and saved under runAsMasterSystem. Disks, NICs and tags follow. Each tenant
    // row then gets its new master vid, so later updateVm and scan runs pair them up.
    final VirtualMachine vmLocal = (VirtualMachine) gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T> T execute() {
        VirtualMachine virtualMachine = gr.get(VirtualMachine.class, request.getVmLocalId());
        gr.initialize(virtualMachine.getIpAddresses());
        gr.initialize(virtualMachine.getTags());
        return (T) gr.reattach(virtualMachine);
      }
    });
    VirtualMachine vmMaster = (VirtualMachine) vmLocal.cloneInstance(null);
    vmMaster.setIsReplica(request.isReplica());
    vmMaster.setRealtimeReplicationReplica(request.isRealtimeReplica());

    updateIpAddressForVm(vmLocal, vmMaster);

    // The tenant parents are read for their masterTenantVid in the caller's context. The master
    // closure then loads master items by the id inside those vids. A parent without a master vid
    // leaves the master link null.
    final String rpVid = vmLocal.getResourcePool() != null ? gr.reattach(vmLocal.getResourcePool())
        .getMasterTenantVid() : null;

    final String hostVid = vmLocal.getHost() != null ? gr.reattach(vmLocal.getHost()).getMasterTenantVid()
        : null;
    final String folderVid = vmLocal.getFolder() != null ? gr.reattach(vmLocal.getFolder())
        .getMasterTenantVid() : null;
    final String clusterVid = vmLocal.getCluster() != null ? gr.reattach(vmLocal.getCluster())
        .getMasterTenantVid() : null;
    final String datastoreVid = vmLocal.getConfigLocation() != null ? (gr.reattach(vmLocal
        .getConfigLocation())).getMasterTenantVid() : null;
    final VirtualMachine savedVm = new RunAsClosure() {
      @Override
      public <T> T execute() {
        vmMaster.setResourcePool(rpVid != null ? gr.get(ResourcePool.class,
            InventoryTypeService.getIdFromVid(rpVid)) : null);
        vmMaster.setHost(hostVid != null ? gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(hostVid))
            : null);
        vmMaster.setFolder(folderVid != null ? gr.get(Folder.class, InventoryTypeService.getIdFromVid(folderVid)) : null);
        vmMaster.setCluster(clusterVid != null ? gr.get(Cluster.class, InventoryTypeService.getIdFromVid(clusterVid)) : null);
        vmMaster.setConfigLocation(datastoreVid != null ? gr.get(Datastore.class, InventoryTypeService.getIdFromVid(datastoreVid)) : null);
        return (T) gr.save(vmMaster);
      }
    }.runAsMasterSystem();

    final List<VirtualDisk> localDisks = gr.getMultipleByAttribute(VirtualDisk.class, null, "installedInVm", vmLocal);
    if (CollectionUtils.isNotNullAndNotEmpty(localDisks)) {

      // Each disk is saved in its own master closure, so its new vid can be written back as the
      // tenant disk's masterTenantVid before the batch save at the end.
      for (final VirtualDisk disk : localDisks) {
        final VirtualDisk diskMaster = (VirtualDisk) disk.cloneInstance(null);
        diskMaster.setInstalledInVm(savedVm);
        final String dsVid = disk.getDatastore() != null ? gr.reattach(disk.getDatastore())
            .getMasterTenantVid() : null;
        VirtualDisk savedDisk = new RunAsClosure() {
          @Override
          public <T> T execute() {
            diskMaster.setDatastore(dsVid != null ? gr.get(Datastore.class,
                InventoryTypeService.getIdFromVid(dsVid)) : null);
            return (T) gr.save(diskMaster);
          }
        }.runAsMasterSystem();
        disk.setMasterTenantVid(InventoryTypeService.toVid(savedDisk));

      }
      gr.save(localDisks);
    }

    final List<VirtualNic> localNics = gr.getMultipleByAttribute(VirtualNic.class, null, "installedInVm", vmLocal);
    if (CollectionUtils.isNotNullAndNotEmpty(localNics)) {
      for (final VirtualNic nic : localNics) {
        final VirtualNic nicMaster = (VirtualNic) nic.cloneInstance(null);
        nicMaster.setInstalledInVm(vmMaster);
        final String networkVid = nic.getNetwork() != null ? gr.reattach(nic.getNetwork())
            .getMasterTenantVid() : null;
        VirtualNic savedNic = new RunAsClosure() {
          @Override
          public <T> T execute() {
            nicMaster.setNetwork(networkVid != null ? gr.get(Network.class,
                InventoryTypeService.getIdFromVid(networkVid)) : null);
            return (T) gr.save(nicMaster);
          }
        }.runAsMasterSystem();
        nic.setMasterTenantVid(InventoryTypeService.toVid(savedNic));
      }
      gr.save(localNics);
    }

    // The master discovery item vid is taken from the first tag's discovery item and applied to
    // all tags. Clones carry the tenant tag vid as their masterTenantVid, and that temporary value
    // is used to build maps and then cleared. For example, tenant tag T7 is cloned with
    // masterTenantVid T7 and saved as master M3; maps gets T7 to M3, M3's master vid is cleared,
    // and T7 receives M3.
    if (CollectionUtils.isNotNullAndNotEmpty(vmLocal.getTags())) {
      final List<Tag> tagsLocal = vmLocal.getTags();
      final String diMasterVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() {
          return (T) gr.reattach(tagsLocal.get(0).getDiscoveryItem()).getMasterTenantVid();
        }
      });
      List<Tag> tagsMaster = tagsLocal.stream()
          .map(tag -> (Tag) tag.cloneInstance(InventoryTypeService.toVid(tag))).collect(Collectors.toList());
      Map<String, String> maps = new HashMap<>();
      new RunAsClosure() {
        @Override
        public <T> T execute() {
          VmwareDiscoveryItem di = (VmwareDiscoveryItem) gr.get(getDiscoverItemClass(),
              InventoryTypeService.getIdFromVid(diMasterVid));
          for (Tag tagMaster : tagsMaster) {
            tagMaster.setDiscoveryItem(di);
          }

          savedVm.setTags(tagsMaster);
          VirtualMachine updatedVm = gr.save(savedVm);
          updatedVm.getTags().forEach(t -> {
            maps.put(t.getMasterTenantVid(), InventoryTypeService.toVid(t));
            t.setMasterTenantVid(null);
          });

          gr.save(updatedVm.getTags());
          return null;
        }
      }.runAsMasterSystem();

      // Each tenant tag gets the vid of the master tag cloned from it, found through its own vid
      // in maps.
      tagsLocal.forEach(t -> t.setMasterTenantVid(maps.get(InventoryTypeService.toVid(t))));
      gr.save(tagsLocal);
    }

    vmLocal.setMasterTenantVid(InventoryTypeService.toVid(savedVm));
    return gr.save(vmLocal);
  }

  /**
   * Removes a master VM with no readiness check and no transporter cleanup, unlike deleteVm.
   */
  @Override
  protected void deleteVmMaster(com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
    // delete relations
    gr.removeByAttribute(VirtualDisk.class, null, "installedInVm", vm);
    gr.removeByAttribute(VirtualNic.class, null, "installedInVm", vm);
    // delete vm
    gr.remove(vm);
  }

  @Override
  protected ApiConstants.INVENTORY_VIEW_TYPE getViewType() {
    return ApiConstants.INVENTORY_VIEW_TYPE.VIRTUAL_ENVIRONMENT;
  }

  /**
   * Returns the names of discovery items behind the selected nodes whose proxy transporter is not
   * among the given transporters. Any Throwable is logged and wrapped in
   * HypervisorTenantDiscoveryIntegrationException.
   */
  @Override
  public List<String> validateInventoryWithDirectConnect(final List<Map> inventoryNodes,
      List<TransporterHostDto> transporters) throws HypervisorTenantDiscoveryIntegrationException {
    try {
      List<String> chain = getChains(inventoryNodes, getViewType());
      // Each chain from getChains starts with the discovery item vid, taken as the part before the
      // first slash. For example, the chain A/B/C yields A. The set keeps each discovery item to a
      // single check.
      Set<String> diList = chain.stream().map(s -> s.split("/")[0]).collect(Collectors.toSet());
      List<String> failedItems = new ArrayList<>();
      if (!diList.isEmpty()) {
        for (String diVid : diList) {
          VmwareDiscoveryItem di = (VmwareDiscoveryItem) InventoryUtils.get(gr, diVid);
          // Items without a proxy transporter never fail. Transporter vids are compared exactly,
          // with equals.
          if (di.getProxyTransporterVid() != null) {
            boolean matched = transporters.stream().anyMatch(th -> th.getVid().equals(di.getProxyTransporterVid()));
            if (!matched) {
              failedItems.add(di.getName());
            }
          }
        }
      }
      return failedItems;
    } catch (Throwable t) {
      alerter.error(t);
      throw new HypervisorTenantDiscoveryIntegrationException(t);
    }
  }

  /**
   * Adds a child tree node for a master item. Datacenters, folders, clusters, pools and hosts
   * carry their own children from the getAllChildrenOf helpers, while a VM becomes a leaf with
   * null children. Any other type, VirtualCenter included, goes to throwClassTypeNotSupported.
   */
  @Override
  protected void addNodeTo(Identifiable item, List children) throws HypervisorTenantDiscoveryIntegrationException {
    if (item instanceof Datacenter) {
      children.add(createDatacenterNode((Datacenter) item));
    } else if (item instanceof Folder) {
      children.add(createFolderNode((Folder) item));
    } else if (item instanceof Cluster) {
      children.add(createClusterNode((Cluster) item));
    } else if (item instanceof ResourcePool) {
      children.add(createResourcePool((ResourcePool) item));
    } else if (item instanceof EsxHost) {
      children.add(createEsxHost((EsxHost) item));
    } else if (item instanceof VirtualMachine) {
      children.add(createVM((VirtualMachine) item));
    } else {
      throwClassTypeNotSupported(item, "services.mt.refresh.inventory.error.at.add.vm.node");
    }
  }

  /**
   * Refreshes an existing node by handing the current master children to processRefreshing. A VM
   * has no case here and reaches throwClassTypeNotSupported.
   */
  @Override
  protected void calculateUpdatingNode(Object o, Map node) throws HypervisorTenantDiscoveryIntegrationException {
    if (o instanceof VirtualCenter) {
      calculateVcNode((VirtualCenter) o, node);
    } else if (o instanceof Datacenter) {
      calculateDcNode((Datacenter) o, node);
    } else if (o instanceof Folder) {
      calculateFolderNode((Folder) o, node);
    } else if (o instanceof Cluster) {
      calculateClusterNode((Cluster) o, node);
    } else if (o instanceof EsxHost) {
      calculateHostNode((EsxHost) o, node);
    } else if (o instanceof ResourcePool) {
      calculateRpNode((ResourcePool) o, node);
    } else {
      throwClassTypeNotSupported(o, "services.mt.refresh.inventory.error.at.calculating.vm.node");
    }

  }

  private void calculateVcNode(VirtualCenter vcMaster, Map node) throws HypervisorTenantDiscoveryIntegrationException {
    processRefreshing(getAllChildrenOfVc(vcMaster), node);
  }

  /**
   * A VC's children are its folders that have neither a datacenter nor a parent folder, plus its
   * datacenters that have no folder; deeper items are reached through those parents. Errors are
   * logged with the VC vid and wrapped.
   */
  private List<Identifiable> getAllChildrenOfVc(VirtualCenter vcMaster) throws HypervisorTenantDiscoveryIntegrationException {
    try {
      List<Identifiable> allChildren = new ArrayList<>();
      allChildren.addAll(gr.getMultipleByAttribute(Folder.class, null, "virtualCenter", vcMaster, "datacenter", null,
          "folder", null));
      allChildren.addAll(gr.getMultipleByAttribute(Datacenter.class, null, "virtualCenter", vcMaster, "folder", null));
      return allChildren;
    } catch (Throwable t) {
      alerter.l7error("services.mt.refresh.inventory.error.at.vc", InventoryTypeService.toVid(vcMaster));
      throw new HypervisorTenantDiscoveryIntegrationException(t);
    }
  }

  private Map createDatacenterNode(Datacenter dcMaster) throws HypervisorTenantDiscoveryIntegrationException {
    return createNode(InventoryTypeService.toVid(dcMaster), getAllChildrenOfDatacenter(dcMaster));
  }

  private void calculateDcNode(Datacenter dcMaster, Map node) throws HypervisorTenantDiscoveryIntegrationException {
    processRefreshing(getAllChildrenOfDatacenter(dcMaster), node);
  }

  /**
   * A datacenter's children are its top-level folders other than VM folders, plus the top-level
   * hosts and clusters returned by the services. VM folders never appear as datacenter children.
   */
  private List<Identifiable> getAllChildrenOfDatacenter(Datacenter dcMaster) throws HypervisorTenantDiscoveryIntegrationException {
    try {
      List<Identifiable> allChildren = new ArrayList<>();
      List<Folder> topLevelFolder = folderService.getTopLevel(dcMaster);
      List<Folder> folders = topLevelFolder.stream().filter(f -> !f.isVmFolder()).collect(Collectors.toList());
      allChildren.addAll(folders);
      allChildren.addAll(esxHostService.getTopLevel(dcMaster));
      allChildren.addAll(clusterService.getTopLevel(dcMaster));
      return allChildren;
    } catch (Throwable t) {
      alerter.l7error("services.mt.refresh.inventory.error.at.dc", InventoryTypeService.toVid(dcMaster));
      throw new HypervisorTenantDiscoveryIntegrationException(t);
    }
  }

  private Map createFolderNode(Folder folderMaster) throws HypervisorTenantDiscoveryIntegrationException {
    return createNode(InventoryTypeService.toVid(folderMaster), getAllChildrenOfFolder(folderMaster));
  }

  private void calculateFolderNode(Folder folderMaster, Map node) throws HypervisorTenantDiscoveryIntegrationException {
    processRefreshing(getAllChildrenOfFolder(folderMaster), node);
  }

  /**
   * A folder's children are its subfolders, hosts, clusters and datacenters from the folder
   * contents, plus the VMs in the folder.
   */
  private List<Identifiable> getAllChildrenOfFolder(Folder folderMaster) throws HypervisorTenantDiscoveryIntegrationException {
    try {
      List<Identifiable> allChildren = new ArrayList<>();
      allChildren.addAll(folderService.getFolderContents(folderMaster));
      allChildren.addAll(esxHostService.getFolderContents(folderMaster));
      allChildren.addAll(clusterService.getFolderContents(folderMaster));
      allChildren.addAll(datacenterService.getFolderContents(folderMaster));
      allChildren.addAll(virtualMachineService.getByFolder(folderMaster));
      return allChildren;
    } catch (Throwable t) {
      alerter.l7error("services.mt.refresh.inventory.error.at.folder", InventoryTypeService.toVid(folderMaster));
      throw new HypervisorTenantDiscoveryIntegrationException(t);
    }
  }

  private Map createClusterNode(Cluster clusterMaster) throws HypervisorTenantDiscoveryIntegrationException {
    return createNode(InventoryTypeService.toVid(clusterMaster), getAllChildrenOfCluster(clusterMaster));
  }

  private void calculateClusterNode(Cluster clusterMaster, Map node) throws HypervisorTenantDiscoveryIntegrationException {
    processRefreshing(getAllChildrenOfCluster(clusterMaster), node);
  }

  /**
   * A cluster's children are its hosts, its resource pools and its VMs, with VMs asked for with
   * true and the ALL filter.
   */
  private List<Identifiable> getAllChildrenOfCluster(Cluster clusterMaster) throws HypervisorTenantDiscoveryIntegrationException {
    try {
      List<Identifiable> allChildren = new ArrayList<>();
      allChildren.addAll(esxHostService.getClusterContents(clusterMaster));
      allChildren.addAll(resourcePoolService.getClusterContents(clusterMaster));
      allChildren.addAll(virtualMachineService.getByCluster(clusterMaster, true, VirtualMachine.VM_TYPE_FILTER.ALL));
      return allChildren;
    } catch (Throwable t) {
      alerter.l7error("services.mt.refresh.inventory.error.at.cluster", InventoryTypeService.toVid(clusterMaster));
      throw new HypervisorTenantDiscoveryIntegrationException(t);
    }
  }

  private Map createResourcePool(ResourcePool rpMaster) throws HypervisorTenantDiscoveryIntegrationException {
    return createNode(InventoryTypeService.toVid(rpMaster), getAllChildrenOfRp(rpMaster));
  }

  private Map createEsxHost(EsxHost hostMaster) throws HypervisorTenantDiscoveryIntegrationException {
    return createNode(InventoryTypeService.toVid(hostMaster), getAllChildrenOfHost(hostMaster));
  }

  /**
   * VM nodes are leaves: createNode gets null for children. The parameter name is kept as
   * declared.
   */
  private Map createVM(VirtualMachine vcMaster) throws HypervisorTenantDiscoveryIntegrationException {
    return createNode(InventoryTypeService.toVid(vcMaster), null);
  }

  private void calculateRpNode(ResourcePool rpMaster, Map node) throws HypervisorTenantDiscoveryIntegrationException {
    processRefreshing(getAllChildrenOfRp(rpMaster), node);
  }

  private List<Identifiable> getAllChildrenOfRp(ResourcePool rpMaster) throws HypervisorTenantDiscoveryIntegrationException {
    try {
      List<Identifiable> allChildren = new ArrayList<>();
      allChildren.addAll(resourcePoolService.getResourcePoolContents(rpMaster));
      allChildren.addAll(virtualMachineService.getByResourcePool(rpMaster));
      return allChildren;
    } catch (Throwable t) {
      alerter.l7error("services.mt.refresh.inventory.error.at.resource.pool", InventoryTypeService.toVid(rpMaster));
      throw new HypervisorTenantDiscoveryIntegrationException(t);
    }
  }

  private void calculateHostNode(EsxHost hostMaster, Map node) throws HypervisorTenantDiscoveryIntegrationException {
    processRefreshing(getAllChildrenOfHost(hostMaster), node);
  }

  /**
   * A host outside a cluster lists its pools and its VMs with the true flag. A host inside a
   * cluster lists only VMs, with the false flag, because that cluster's pools already appear under
   * the cluster node.
   */
  private List<Identifiable> getAllChildrenOfHost(EsxHost hostMaster) throws HypervisorTenantDiscoveryIntegrationException {
    try {
      List<Identifiable> allChildren = new ArrayList<>();
      if (hostMaster.getCluster() == null) {
        allChildren.addAll(resourcePoolService.getEsxHostContents(hostMaster));
        allChildren.addAll(virtualMachineService.getByEsxHost(hostMaster, true, VirtualMachine.VM_TYPE_FILTER.ALL));
      } else {
        allChildren.addAll(virtualMachineService.getByEsxHost(hostMaster, false, VirtualMachine.VM_TYPE_FILTER.ALL));
      }

      return allChildren;
    } catch (Throwable t) {
      alerter.l7error("services.mt.refresh.inventory.error.at.host", InventoryTypeService.toVid(hostMaster));
      throw new HypervisorTenantDiscoveryIntegrationException(t);
    }
  }

  /**
   * Points each tenant discovery item that has a proxy transporter at the tenant's own copy of
   * that transporter. Inside the tenant closure, every VmwareDiscoveryItem with a
   * proxyTransporterVid goes to updateProxyTransporterInDiscoveryItem. That method appends changes
   * to logBuilder and unknown vids to notFoundProxyTransporter, and both are logged afterwards.
   * Any Throwable logs an error and is wrapped.
   */
  @Override
  public void updateInventories(Tenant tenant) throws HypervisorTenantDiscoveryIntegrationException {
    final String tenantUuid = tenant.getUuid();
    try {
      final StringBuilder logBuilder = new StringBuilder();
      final List<String> notFoundProxyTransporter = new ArrayList<>();
      new RunAsClosure() {
        @Override
        public <T> T execute() {
          ListResult listResult = gr.getList(VmwareDiscoveryItem.class, Filter.create("proxyTransporterVid",
              FilterCriterion.TYPE.NOT_NULL));
          List<VmwareDiscoveryItem> discoveryItems = listResult.getList();
          if (!discoveryItems.isEmpty()) {
            logBuilder.append("{");
            for (VmwareDiscoveryItem di : discoveryItems) {
              updateProxyTransporterInDiscoveryItem(di, notFoundProxyTransporter, logBuilder);
            }
            logBuilder.append("}");
          }

          return null;
        }
      }.runAsSystem(tenantUuid);

      // log
      String logString = logBuilder.toString();
      // The braces are added whenever any item exists, so the info log also fires when nothing
      // changed, with the string {}.
      if (!logString.isEmpty()) {
        alerter.l7info(Options.prefixedBy(tenant),
            "services.mt.update.inventories.dc", logString);
      }

      if (!notFoundProxyTransporter.isEmpty()) {
        String transporterList = CollectionUtils.toString(notFoundProxyTransporter);
        alerter.l7warn(Options.prefixedBy(tenant),
            "services.mt.update.inventories.dc.notfound", transporterList);
      }
    } catch (Throwable t) {
      alerter.l7error(Options.prefixedBy(tenant),
          "services.mt.update.inventories.error");
      throw new HypervisorTenantDiscoveryIntegrationException(t);
    }
  }

  /**
   * Looks up the tenant transporter whose masterTenantVid equals the item's current proxy vid. A
   * missing one is recorded as not found. Otherwise, when the tenant vid differs, ignoring case,
   * the change is logged and saved.
   */
  private void updateProxyTransporterInDiscoveryItem(VmwareDiscoveryItem di, List<String> notFoundProxyTransporter,
      StringBuilder logBuilder) {
    String proxyTransporterVid = di.getProxyTransporterVid();
    if (proxyTransporterVid == null) {
      return;
    }
    TransporterHost localTr = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid",
        proxyTransporterVid);
    if (localTr == null) {
      notFoundProxyTransporter.add(proxyTransporterVid);
    } else {
      String localTransporterVid = InventoryTypeService.toVid(localTr);
      // The log entry reads [item vid -> {old proxy vid -> tenant vid}]. Both the current and the
      // previous proxy vid are set to the tenant vid.
      if (!localTransporterVid.equalsIgnoreCase(proxyTransporterVid)) {
        logBuilder.append("[" + InventoryTypeService.toVid(di) + " -> " + "{" + proxyTransporterVid + " -> "
            + localTransporterVid + "}" + "]");

        di.setProxyTransporterVid(localTransporterVid);
        di.setProxyTransporterVidPrevious(localTransporterVid);
        gr.save(di);
      }
    }
  }

  /**
   * For each selected node, finds the master discovery item behind it. The item is reported when
   * the tenant already has a discovery item of its own, with no masterTenantVid, for the same
   * host. The master lookup runs in a read closure, and nodes whose item is not DiscoveryItemAware
   * are skipped.
   */
  @Override
  public void validateInventoryExistInLocalTenant(ValidateTenantInfoDto res, List<Map> nodes, final String tenantUuid) throws Exception {
    Set<String> existedSet = new HashSet<>();
    for (Object node : nodes) {
      final String vid = NodeUtils.getVid((Map) node);
      final VmwareDiscoveryItem masterHost = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() throws Exception {
          Identifiable identifiable = (Identifiable) InventoryUtils.get(gr, vid);
          if (identifiable instanceof DiscoveryItemAware) {
            DiscoveryItem di = ((DiscoveryItemAware) identifiable).getDiscoveryItem();
            return (T) gr.reattach(di);
          }
          return null;
        }
      });

      // existedSet holds only master items already reported, so each host is reported once. A host
      // that was checked and not found is checked again for later nodes.
      if (masterHost != null && !existedSet.contains(InventoryTypeService.toVid(masterHost))) {
        boolean exist = (boolean) new RunAsClosure() {
          @Override
          public <T> T execute() {
            List<VmwareDiscoveryItem> discoveryItems = gr.getAll(VmwareDiscoveryItem.class);
            if (!discoveryItems.isEmpty()) {
              for (VmwareDiscoveryItem di : discoveryItems) {
                // Only items the tenant created itself count, because copies assigned from the
                // master carry a masterTenantVid. Hosts are compared with equals, so case matters.
                if (null == di.getMasterTenantVid() && di.getHost().equals(masterHost.getHost())) {
                  return (T) Boolean.TRUE;
                }
              }
            }

            return (T) Boolean.FALSE;
          }
        }.runAsSystem(tenantUuid);
        if (exist) {
          String masterHostVid = InventoryTypeService.toVid(masterHost);
          res.addFailedAssignedExistInventory(new AssignedExistItemsDto(masterHostVid, masterHost.getHost()));
          existedSet.add(masterHostVid);
        }
      }
    }
  }

  /**
   * Adapters from DeletedAssignedItem to the typed delete methods, handed to deleteItem and
   * deleteList. Each one returns what its delete method returns: the removal result or the item
   * that was kept.
   */
  private final Function<DeletedAssignedItem, Identifiable> deleteDatacenterFunction = item -> deleteDatacenter(
      item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

  private final Function<DeletedAssignedItem, Identifiable> deleteDatastoreClusterFunction = item -> deleteDataStoreCluster(
      item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

  private final Function<DeletedAssignedItem, Identifiable> deleteDatastoreFunction = item -> deleteDataStore(
      item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());
  private final Function<DeletedAssignedItem, Identifiable> deleteNetworkFunction = item -> deleteNetwork(
      item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

  private final Function<DeletedAssignedItem, Identifiable> deleteClusterFunction = (item) -> deleteCluster(
      item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

  private final Function<DeletedAssignedItem, Identifiable> deleteHostFunction = item -> deleteExsHost(
      item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

  private final Function<DeletedAssignedItem, Identifiable> deleteFolderFunction = item -> deleteFolder(
      item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

  private final Function<DeletedAssignedItem, Identifiable> deleteRpFunction = item -> deleteResourcePool(
      item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

  private final Function<DeletedAssignedItem, Identifiable> deleteVmFunction = item -> deleteVm(
      item.getDeletedItem(), item.getRemovingParent(), item.getTenantUuid());

  /**
   * Lists pairs of an assigned master vid and a monitored master vid, inside the tenant closure.
   * Each monitored ESX container whose host has a master vid in masterInventoryVids yields that
   * host vid twice. Monitored datastores are handled below. VMs are left out here.
   */
  @Override
  protected List<Pair<String, String>> getInventoryVidInUsedByMonitoringExcludeVm(
                  final List masterInventoryVids, final String tenantUuid) throws Exception {
    return (List<Pair<String, String>>) new RunAsClosure() {
      @Override
      public <T> T execute() {
        List<Pair<String, String>> results = new ArrayList<>();
        List<MonitoringContainer> monitoringContainers = gr.getMultipleByAttribute(MonitoringContainer.class, null,
                        "sourceType", VmwareConstants.TYPE.VMWARE_ESX.getValue(), "isMonitored",
                        true);
        for (MonitoringContainer container : monitoringContainers) {
          EsxHost host = (EsxHost) InventoryUtils.get(gr, container.getSourceVid());
          String masterTenantVid = host.getMasterTenantVid();
          if ((masterTenantVid != null) && masterInventoryVids.contains(masterTenantVid)) {
            results.add(new ImmutablePair(masterTenantVid, masterTenantVid));
          }
        }

        List<MonitoringObject> dsMonitoring = gr.getMultipleByAttribute(MonitoringObject.class, null,
                        "sourceType", VmwareConstants.TYPE.VMWARE_DATASTORE.getValue(), "isMonitored",
                        true);

        // A monitored datastore whose discovery item has a VC yields (VC master vid, datastore
        // master vid) when the VC's master vid is in the list. Otherwise it is paired with the
        // standalone hosts of its datacenter.
        for (MonitoringObject obj : dsMonitoring) {
          VmwareDiscoveryItem vdi = gr.get(VmwareDiscoveryItem.class, obj.getDiscoveryItemId());
          VirtualCenter vs = gr.getSingleByAttribute(VirtualCenter.class, null, "discoveryItem", vdi);
          Datastore ds = (Datastore) InventoryUtils.get(gr, obj.getSourceVid());

          String masterTenantVid = null;
          if (vs != null) {
            masterTenantVid = vs.getMasterTenantVid();
            if ((masterTenantVid != null) && masterInventoryVids.contains(masterTenantVid)) {
              results.add(new ImmutablePair(vs.getMasterTenantVid(), ds.getMasterTenantVid()));
            }
          } else {
            // A datastore with no direct datacenter takes the datacenter from its datastore
            // cluster. Only hosts without a cluster are paired, and each host whose master vid is
            // in the list adds one pair.
            Datacenter datacenter = ds.getDatacenter();
            if (datacenter == null) {
              datacenter = gr.reattach(ds.getDatastoreCluster().getDatacenter());
            }
            List<EsxHost> esxHosts = gr.getMultipleByAttribute(EsxHost.class, null, "datacenter", datacenter);
            for (EsxHost host : esxHosts) {
              if (host.getCluster() == null) {
                masterTenantVid = host.getMasterTenantVid();
                if ((masterTenantVid != null) && masterInventoryVids.contains(masterTenantVid)) {
                  results.add(new ImmutablePair(host.getMasterTenantVid(), ds.getMasterTenantVid()));
                }
              }
            }
          }
        }

        return (T) results;
      }
    }.runAsSystem(tenantUuid);
  }

  /**
   * Returns the master vids of the given tenant VMs that have a monitoring object. Objects are
   * fetched with sourceVid IN the list, and the VM's masterTenantVid is added when present.
   * Because the result is a set, a VM monitored by several objects counts once.
   */
  @Override
  protected Set<String> getVmVidInUsedByMonitoring(List<String> tenantVmVids) {
    Set<String> results = new HashSet();

    Filter moFilter = Filter.create(FilterCriterion.create("sourceVid", FilterCriterion.TYPE.IN, tenantVmVids));
    List<MonitoringObject> moObjects = gr.getList(MonitoringObject.class, moFilter).getList();
    if (moObjects != null) {
      moObjects.stream().forEach(o -> {
        if (o.getSourceVid() != null) {
          // The source vid is matched back to an entry of tenantVmVids before the VM is loaded, so
          // only vids from the given list are looked up.
          String vmVid = tenantVmVids.stream().filter(vid -> vid.equals(o.getSourceVid())).findFirst().orElse(null);
          if (vmVid != null) {
            VirtualMachine vmSource = (VirtualMachine) InventoryUtils.get(gr, vmVid);
            String masterTenantVid = ((CanAssignToTenant) vmSource).getMasterTenantVid();
            if (masterTenantVid != null) {
              results.add(masterTenantVid);
            }
          }
        }
      });
    }

    return results;
  }

  /**
   * Removes tenant copies whose master items no longer appear in the given trees, all inside one
   * gr.write call run for the tenant. Each tree's vid names a master discovery item, and trees
   * with no tenant copy of it are skipped. Each tree collects the master vids it deleted and logs
   * them together at the end.
   */
  @Override
  protected void cleanTenantInventoryData(final List<TreeNodeDto> trees, final String tenantUuid) throws Exception {
    new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        gr.write(()-> {
          for (TreeNodeDto tree : trees) {
            List<String> logMastertenantVids = new ArrayList<>();
            String masterVid = tree.getVid();
            VmwareDiscoveryItem localDi = gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, "masterTenantVid", masterVid);
            if (localDi == null) {
              continue;
            }
            // When the tenant datacenter's master vid is missing from the tree, the whole
            // datacenter is deleted through its cascade and the rest of this tree is skipped.
            Datacenter dc = gr.getSingleByAttribute(Datacenter.class, null, "discoveryItem", localDi);
            if (dc != null && !isExistNode(tree, dc.getMasterTenantVid())) {
              deleteItem(dc.getMasterTenantVid(), tenantUuid, Datacenter.class, deleteDatacenterFunction);
              logMastertenantVids.add(dc.getMasterTenantVid());
              continue;
            }
            // A VC missing from the tree is deleted, but processing continues with the
            // datacenter's VMs, hosts, pools and clusters.
            VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "discoveryItem", localDi);
            if (vc != null && !isExistNode(tree, vc.getMasterTenantVid())) {
              deleteVc(vc.getMasterTenantVid(), tenantUuid);
              logMastertenantVids.add(vc.getMasterTenantVid());
            }

            List<EsxHost> hosts = gr.getMultipleByAttribute(EsxHost.class, null, "datacenter", dc);
            List<Long> hostIds = hosts.stream().map(item -> item.getId()).collect(Collectors.toList());
            // VMs are checked first, by the master vids of VMs on the datacenter's hosts, so that
            // missing VMs are gone before the host, pool and cluster deletions.
            List<String> vmMastertenantVids = virtualMachineService.getVmMastertenantVids(hostIds);
            for (String vmMastertenantvid : vmMastertenantVids) {
              if (!isExistNode(tree, vmMastertenantvid)) {
                deleteItem(vmMastertenantvid, tenantUuid, VirtualMachine.class, deleteVmFunction);
                logMastertenantVids.add(vmMastertenantvid);
              }
            }

            for (EsxHost host : hosts) {
              if (!isExistNode(tree, host.getMasterTenantVid())) {
                deleteItem(host.getMasterTenantVid(), tenantUuid, EsxHost.class, deleteHostFunction);
                logMastertenantVids.add(host.getMasterTenantVid());
              }
            }

            List<ResourcePool> pools = gr.getMultipleByAttribute(ResourcePool.class, null, "datacenter", dc);
            for (ResourcePool pool : pools) {
              if (!isExistNode(tree, pool.getMasterTenantVid())) {
                deleteItem(pool.getMasterTenantVid(), tenantUuid, ResourcePool.class, deleteRpFunction);
                logMastertenantVids.add(pool.getMasterTenantVid());
              }
            }

            List<Cluster> clusters = gr.getMultipleByAttribute(Cluster.class, null, "datacenter", dc);
            for (Cluster cluster : clusters) {
              if (!isExistNode(tree, cluster.getMasterTenantVid())) {
                deleteItem(cluster.getMasterTenantVid(), tenantUuid, Cluster.class, deleteClusterFunction);
                logMastertenantVids.add(cluster.getMasterTenantVid());
              }
            }

            // The clean log lists the tenant, the tree vid, the tenant discovery item and every
            // deleted master vid, joined by commas, and is skipped when nothing was deleted.
            if (!logMastertenantVids.isEmpty()) {
              alerter.l7info(
                  "services.mt.clean.inventories",
                  tenantUuid,
                  masterVid,
                  localDi,
                  String.join(", ", logMastertenantVids));
            }
          }
        });

        return null;
      }
    }.runAsSystem(tenantUuid);
  }

}
