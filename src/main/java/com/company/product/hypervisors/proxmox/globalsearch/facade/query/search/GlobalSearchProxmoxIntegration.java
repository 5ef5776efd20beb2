/*
 * Answers Proxmox-specific global search requests. Query building is delegated to a fresh builder
 * per category (protected, unprotected, replica), each returning a list of SQL strings for the
 * search text. Detail requests load the entity through the generic resolver by id. They fetch the
 * jobs that use the entity's inventory vid as source or target and pack both into a response DTO.
 * Protected-item details arrive as a vid, which is decoded into a type and id and dispatched to
 * the VM or container path. Every detail method wraps any failure in GlobalSearchServiceException.
 */
package com.company.product.hypervisors.proxmox.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.proxmox.globalsearch.dto.item.vm.VmInfoDto;
import com.company.product.api.hypervisors.proxmox.globalsearch.dto.replica.ReplicaProxmoxInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.globalsearch.facade.query.search.protecteditem.GlobalSearchProxmoxProtectedItemQuery;
import com.company.product.hypervisors.proxmox.globalsearch.facade.query.search.replica.GlobalSearchProxmoxReplicaQuery;
import com.company.product.hypervisors.proxmox.globalsearch.facade.query.search.unprotecteditem.GlobalSearchProxmoxUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.globalsearch.facade.integration.replica.GlobalSearchReplicaService;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Proxmox integration for global search.
 */
@Service
public class GlobalSearchProxmoxIntegration implements GlobalSearchHypervisorIntegration {

    /**
     * Loads entities by class and numeric id; shared by every detail method and by
     * updateSubTypeItem.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Autowired
    private GlobalSearchReplicaService globalSearchReplicaService;

    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;

    /**
     * Replica detail treats the id as a Proxmox VM id and adds savepoint count, last savepoint
     * time and power state to the VM's placement and size data.
     */
    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException
    {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, id);
            // The job count in the DTO is the size of this same list, so the two cannot disagree.
            List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
            // Sizes come from the KB getters. poweredOn is true only for the ON state and false
            // for any other power state.
            ReplicaInfoDto replicaInfo = new ReplicaProxmoxInfoDto()
                    .setName(vm.getName())
                    .setHost(vm.getHost().getName())
                    .setStorages(vm.getStorages())
                    .setNetworks(vm.getNetworks())
                    .setSize(vm.getCapacityKb())
                    .setAllocatedSize(vm.getAllocatedKb())
                    .setSavePointCount(vm.getSavepoints().size())
                    .setLastCreatedSavePoint(vm.getLastSavepoint().getCreated())
                    .setJobCount(jobs.size())
                    .setPoweredOn(vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON);
            return new ReplicaDetailResponse()
                    .setJobs(jobs)
                    .setReplicaInfo(replicaInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * The vid is the only input, so the item type comes from decoding it rather than from a
     * separate parameter.
     */
    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException
    {
        try {
            // The vid splits into a type string (getOne) and a numeric id (getTwo). The type
            // string is then converted to PROXMOX_TYPE, so a host vid, for example, yields
            // PROXMOX_HOST plus the host id.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.PROXMOX_TYPE proxmoxType = DtoHelperService.convertTo(ApiConstants.PROXMOX_TYPE.class, pair.getOne());
            switch (proxmoxType) {
                case PROXMOX_VM:
                    return getProxmoxVmDetail(pair.getTwo());
                // Every type other than PROXMOX_VM goes to getContainerDetail, which handles only
                // clusters and hosts and throws FeatureNotSupportedException for the rest, wrapped
                // here.
                default:
                    return getContainerDetail(pair.getTwo(), proxmoxType);
            }
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Each of the three builders is created per call and holds no state between searches.
     */
    @Override
    public List<String> buildProtectedItemQuery(String searchText)
    {
        return new GlobalSearchProxmoxProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText)
    {
        return new GlobalSearchProxmoxUnprotectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText)
    {
        return new GlobalSearchProxmoxReplicaQuery().buildSqlQueries(searchText);
    }

    /**
     * No Proxmox subtype label is produced here; null is returned for any input.
     */
    @Override
    public String getSubTypeString(Object subType)
    {
        return null;
    }

    /**
     * VM detail reports the VM's storages as datastores, along with networks, host name and sizes,
     * but carries no savepoint or power data.
     */
    private ProtectedItemDetailResponse getProxmoxVmDetail(Long id) throws GlobalSearchServiceException
    {
        try{

            VirtualMachine vm = gr.get(VirtualMachine.class, id);
            List<JobItemDto> jobs = globalSearchProtectedItemService.
                    getJobsUseProtectedItemAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
            VmInfoDto vmInfo = new VmInfoDto()
                    .setDatastores(vm.getStorages())
                    .setNetworks(vm.getNetworks())
                    .setHost(vm.getHost().getName())
                    .setSize(vm.getCapacityKb())
                    .setAllocatedSize(vm.getAllocatedKb());
            return new ProtectedItemDetailResponse()
                    .setJobs(jobs)
                    .setItemInfo(vmInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Fills parent name and descendant count for a cluster or host. The job lookup then runs once
     * after the switch, using the vid built from the loaded entity.
     */
    private ProtectedItemDetailResponse getContainerDetail(Long id, ApiConstants.PROXMOX_TYPE proxmoxType) throws GlobalSearchServiceException
    {
        try {
            ProtectedItemDetailResponse detailResponse = new ProtectedItemDetailResponse();
            ContainerInfoDto containerInfo = new ContainerInfoDto();
            // Every handled case assigns vid and the default throws, so vid is always set before
            // the job lookup.
            String vid;
            switch (proxmoxType) {
                case PROXMOX_CLUSTER:
                    ProxmoxCluster c = gr.get(ProxmoxCluster.class, id);
                    vid = InventoryTypeService.toVid(c);
                    if (c.getParent() != null) {
                        // The parent is read through Identifiable only to get its name; with no
                        // parent, the parent field stays unset.
                        containerInfo.setParent(((Identifiable) c.getParent()).getName());
                    }
                    // The descendant count comes from the cluster service for clusters and, below,
                    // from the host service for hosts.
                    containerInfo.setChildren(clusterService.countDescendants(c));
                    break;
                case PROXMOX_HOST:
                    ProxmoxHost host = gr.get(ProxmoxHost.class, id);
                    vid = InventoryTypeService.toVid(host);
                    if (host.getParent() != null) {
                        containerInfo.setParent(((Identifiable) host.getParent()).getName());
                    }
                    containerInfo.setChildren(hostService.countDescendants(host));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            List<JobItemDto> jobs = globalSearchProtectedItemService.
                                                getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            return detailResponse.setJobs(jobs).setItemInfo(containerInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Not wrapped in GlobalSearchServiceException, so resolver failures reach the caller
     * unchanged. The item is marked TEMPLATE only when a VM with its id exists and is a template;
     * otherwise its subtype is left as it was.
     */
    @Override
    public void updateSubTypeItem(ItemDto item) {
        VirtualMachine vm = gr.get(VirtualMachine.class, item.getId());
        if (vm != null && vm.isVmTemplate()) {
            item.setSubType(ProxmoxConstants.VM_TYPE.TEMPLATE.toString());
        }
    }
}
