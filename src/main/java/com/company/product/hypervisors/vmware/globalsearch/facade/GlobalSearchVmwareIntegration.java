/*
 * Supplies VMware data to global search: detail views for replica VMs and protected items, SQL
 * query lists for three kinds of search, and template subtype tagging. Each detail method loads
 * the entity by id through gr, derives its vid, and fetches the jobs that use that vid as source
 * or target. It then assembles a response DTO. getProtectedItemDetail decodes a vid into type and
 * id, sending VMs to getVmDetail and every other type to getContainerDetail. Failures in the
 * detail methods are wrapped in GlobalSearchServiceException.
 */
package com.company.product.hypervisors.vmware.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.globalsearch.dto.item.vm.VmInfoDto;
import com.company.product.api.hypervisors.vmware.globalsearch.dto.replica.ReplicaVmwareInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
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
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.globalsearch.facade.query.search.protecteditem.GlobalSearchVmwareProtectedItemQuery;
import com.company.product.hypervisors.vmware.globalsearch.facade.query.search.replica.GlobalSearchVmwareReplicaQuery;
import com.company.product.hypervisors.vmware.globalsearch.facade.query.search.unprotecteditem.GlobalSearchVmwareUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.globalsearch.facade.integration.replica.GlobalSearchReplicaService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVmwareIntegration implements GlobalSearchHypervisorIntegration {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private GlobalSearchReplicaService globalSearchReplicaService;
    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private VirtualCenterService virtualCenterService;
    @Autowired
    private DatacenterService datacenterService;
    @Autowired
    private ResourcePoolService resourcePoolService;
    @Autowired
    private FolderService folderService;
    @Autowired
    private EsxHostService esxHostService;

    /**
     * The id is the VM's numeric id, while jobs are looked up by the vid derived from it.
     */
    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, id);
            String vid = InventoryTypeService.toVid(vm);

            // Job count in the DTO equals the size of this list.
            List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(vid);

            ReplicaVmwareInfoDto replicaInfo = new ReplicaVmwareInfoDto()
                    .setName(vm.getName())
                    .setHost(vm.getHost().getName())
                    .setDatastores(vm.getStorages())
                    .setNetworks(vm.getNetworks())
                    .setSize(vm.getCapacityKb())
                    .setAllocatedSize(vm.getAllocatedKb())
                    .setSavePointCount(vm.getSavepoints().size())
                    .setLastCreatedSavePoint(vm.getLastSavepoint().getCreated())
                    .setJobCount(jobs.size())
                    .setPoweredOn(vm.isPoweredOn())
                    .setIsRealtimeReplicationReplica(vm.isRealtimeReplicationReplica());

            // A null flag counts as not realtime. For a realtime replica, the size set above from
            // capacityKb is overwritten with realtimeReplicationCapacityKb, and journal size and
            // RPO are added.
            if (vm.isRealtimeReplicationReplica() != null && vm.isRealtimeReplicationReplica()) {
                replicaInfo.setJournalSize(vm.getJournalSize())
                        .setRpo(vm.getRpo())
                        .setSize(vm.getRealtimeReplicationCapacityKb());
            }

            return new ReplicaDetailResponse().setJobs(jobs).setReplicaInfo(replicaInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
        try {
            // fromVid splits the vid into a type string (getOne) and a numeric id (getTwo), and
            // convertTo maps the string onto the VMware type enum.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.VMWARE_TYPE vmwareType = DtoHelperService.convertTo(ApiConstants.VMWARE_TYPE.class, pair.getOne());

            // Any non-VM type goes to getContainerDetail. That method wraps its own failures,
            // including FeatureNotSupportedException for unlisted types, so here they arrive
            // wrapped a second time.
            switch (vmwareType) {
                case VM:
                    return getVmDetail(pair.getTwo());
                default: return getContainerDetail(pair.getTwo(), vmwareType);
            }
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Each query method builds a new query object per call and returns the SQL strings it produces
     * for the search text.
     */
    @Override
    public List<String> buildProtectedItemQuery(String searchText) {
        return new GlobalSearchVmwareProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText) {
        return new GlobalSearchVmwareUnprotectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText) {
        return new GlobalSearchVmwareReplicaQuery().buildSqlQueries(searchText);
    }

    @Override
    public String getSubTypeString(Object subType) {
        // Returns null for every subType.
        return null;
    }

    /**
     * Gives a narrower view than getReplicaDetail: no savepoint, power or replication fields.
     */
    private ProtectedItemDetailResponse getVmDetail(Long id) throws GlobalSearchServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, id);
            String vid = InventoryTypeService.toVid(vm);

            List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);

            VmInfoDto vmInfo = new VmInfoDto()
                    .setDatastores(vm.getStorages())
                    .setNetworks(vm.getNetworks())
                    .setHost(vm.getHost().getName())
                    .setSize(vm.getCapacityKb())
                    .setAllocatedSize(vm.getAllocatedKb());

            return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(vmInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    private ProtectedItemDetailResponse getContainerDetail(Long id, ApiConstants.VMWARE_TYPE vmwareType) throws GlobalSearchServiceException {
        try {
            ProtectedItemDetailResponse detailResponse = new ProtectedItemDetailResponse();
            ContainerInfoDto containerInfo = new ContainerInfoDto();
            // Every listed case assigns vid and the default case throws, so vid is always set
            // before the jobs lookup below.
            String vid;
            switch (vmwareType) {
                case VMWARE_DATACENTER:
                    Datacenter dc = gr.get(Datacenter.class, id);
                    vid = InventoryTypeService.toVid(dc);
                    // The parent is cast to Identifiable only to read its name; with no parent,
                    // the parent field stays unset.
                    if (dc.getParent() != null) {
                        containerInfo.setParent(((Identifiable) dc.getParent()).getName());
                    }

                    // The children count comes from the matching service's countDescendants for
                    // each container type.
                    containerInfo.setChildren(datacenterService.countDescendants(dc));
                    break;
                case VMWARE_CLUSTER:
                    Cluster c = gr.get(Cluster.class, id);
                    vid = InventoryTypeService.toVid(c);
                    if (c.getParent() != null) {
                        containerInfo.setParent(((Identifiable) c.getParent()).getName());
                    }

                    containerInfo.setChildren(clusterService.countDescendants(c));
                    break;
                case VMWARE_FOLDER:
                    Folder f = gr.get(Folder.class, id);
                    vid = InventoryTypeService.toVid(f);
                    if (f.getParent() != null) {
                        containerInfo.setParent(((Identifiable) f.getParent()).getName());
                    }

                    containerInfo.setChildren(folderService.countDescendants(f));
                    break;
                case VMWARE_RESOURCE_POOL:
                    ResourcePool rp = gr.get(ResourcePool.class, id);
                    vid = InventoryTypeService.toVid(rp);
                    if (rp.getParent() != null) {
                        containerInfo.setParent(((Identifiable) rp.getParent()).getName());
                    }

                    containerInfo.setChildren(resourcePoolService.countDescendants(rp));
                    break;
                case VMWARE_VC:
                    VirtualCenter vc = gr.get(VirtualCenter.class, id);
                    vid = InventoryTypeService.toVid(vc);
                    if (vc.getParent() != null) {
                        containerInfo.setParent(((Identifiable) vc.getParent()).getName());
                    }

                    containerInfo.setChildren(virtualCenterService.countDescendants(vc));
                    break;
                case VMWARE_ESX:
                    EsxHost esxh = gr.get(EsxHost.class, id);
                    vid = InventoryTypeService.toVid(esxh);
                    if (esxh.getParent() != null) {
                        containerInfo.setParent(((Identifiable) esxh.getParent()).getName());
                    }

                    containerInfo.setChildren(esxHostService.countDescendants(esxh));
                    break;
                default:
                    // Reached for any type without a case here, for example a VM type passed in
                    // directly.
                    throw new FeatureNotSupportedException();
            }

            // Jobs are found by the container's vid, just as for VMs.
            List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            return detailResponse.setJobs(jobs).setItemInfo(containerInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public void updateSubTypeItem(ItemDto item) {
        // The item's id is taken as a VM id. If no VM comes back, or the VM is not a template, the
        // item is left unchanged, and nothing here wraps exceptions.
        VirtualMachine vm = gr.get(VirtualMachine.class, item.getId());
        if (vm != null) {
            if (vm.isVmTemplate()) {
                item.setSubType(VmwareConstants.VM_TYPE.TEMPLATE.toString());
            }
        }
    }
}
