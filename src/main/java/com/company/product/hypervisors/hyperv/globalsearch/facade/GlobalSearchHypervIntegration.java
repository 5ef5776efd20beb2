/*
 * Answers global search for Hyper-V. The three build methods return SQL text from per-category
 * query builders. The detail methods load one entity through the GenericResolver and fill a DTO:
 * getProtectedItemDetail decodes a vid into a type name and an id, branches on VM, cluster or
 * host, then attaches the jobs that use the vid. getReplicaDetail loads a VM by id and summarises
 * its savepoints and jobs. Every failure in the detail methods, including an unsupported type,
 * surfaces as GlobalSearchServiceException.
 */
package com.company.product.hypervisors.hyperv.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.proxmox.globalsearch.dto.item.vm.VmInfoDto;
import com.company.product.api.hypervisors.proxmox.globalsearch.dto.replica.ReplicaProxmoxInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.protecteditem.GlobalSearchHypervProtectedItemQuery;
import com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.replica.GlobalSearchHypervReplicaQuery;
import com.company.product.hypervisors.hyperv.globalsearch.facade.query.search.unprotecteditem.GlobalSearchHypervUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.globalsearch.facade.integration.replica.GlobalSearchReplicaService;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Hyper-V integration for global search: the queries over its VMs, clusters and hosts, and the
 * details of a found item or replica.
 */
@Service
public class GlobalSearchHypervIntegration implements GlobalSearchHypervisorIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Autowired
    private GlobalSearchReplicaService globalSearchReplicaService;

    /**
     * A new query builder is made on every call, so the builders hold no state between searches.
     */
    @Override
    public List<String> buildProtectedItemQuery(String searchText) {
        return new GlobalSearchHypervProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText) {
        return new GlobalSearchHypervUnprotectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText) {
        return new GlobalSearchHypervReplicaQuery().buildSqlQueries(searchText);
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
        try {
            // Splits the vid into its type name (getOne) and numeric id (getTwo). The type name is
            // then mapped onto the Hyper-V type enum to pick the branch below.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.HYPERV_TYPE type = DtoHelperService.convertTo(ApiConstants.HYPERV_TYPE.class, pair.getOne());
            ProtectedItemDetailResponse response = new ProtectedItemDetailResponse();
            switch (type) {
                case HYPERV_VM:
                    // vm.getHost() is dereferenced without a check, so a VM with no host fails
                    // here and is reported as GlobalSearchServiceException.
                    VirtualMachine vm = gr.get(VirtualMachine.class, pair.getTwo());
                    response.setItemInfo(new VmInfoDto()
                            .setDatastores(vm.getStorages())
                            .setNetworks(vm.getNetworks())
                            .setHost(vm.getHost().getName())
                            .setSize(vm.getCapacityKb())
                            .setAllocatedSize(vm.getAllocatedKb()));
                    break;
                case HYPERV_CLUSTER:
                    HypervCluster cluster = gr.get(HypervCluster.class, pair.getTwo());
                    // Counts hosts whose cluster column is this cluster. The second count matches
                    // VMs on the cluster column through the host alias.
                    int hosts = gr.getInstanceCount(HypervHost.class, null, HypervHost.COLUMN_CLUSTER, cluster);
                    int vms = gr.getInstanceCount(VirtualMachine.class, Restriction.withAlias(VirtualMachine.COLUMN_HOST),
                            VirtualMachine.COLUMN_CLUSTER, cluster);
                    // Children is the sum of both counts. For example, 2 hosts carrying 10 VMs
                    // give 12 children.
                    response.setItemInfo(new ContainerInfoDto().setChildren(hosts + vms));
                    break;
                case HYPERV_HOST:
                    HypervHost host = gr.get(HypervHost.class, pair.getTwo());
                    // A host's children are only its VMs. A parent name is set only for a
                    // clustered host; a standalone host leaves it unset.
                    ContainerInfoDto containerInfo = new ContainerInfoDto()
                            .setChildren(gr.getInstanceCount(VirtualMachine.class, null, VirtualMachine.COLUMN_HOST, host));
                    if (host.getCluster() != null) {
                        containerInfo.setParent(host.getCluster().getName());
                    }
                    response.setItemInfo(containerInfo);
                    break;
                default:
                    // Any other Hyper-V type, such as a disk or network vid, is rejected. The
                    // exception is then wrapped by the catch below.
                    throw new FeatureNotSupportedException();
            }
            // Jobs are looked up only after the item info was built, so a failed lookup above
            // means no job query runs.
            List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            return response.setJobs(jobs);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
        try {
            VirtualMachine vm = gr.get(VirtualMachine.class, id);
            // The vid for the job lookup is derived from the loaded VM, so the id must name an
            // existing Hyper-V VM.
            List<JobItemDto> jobs = globalSearchReplicaService.getJobsUseReplicaAsEitherSourceOrTarget(InventoryTypeService.toVid(vm));
            // May be null when the VM has no savepoint; the last-created time is then left null
            // instead of failing.
            Savepoint last = vm.getLastSavepoint();
            ReplicaProxmoxInfoDto replicaInfo = new ReplicaProxmoxInfoDto()
                    .setName(vm.getName())
                    .setHost(vm.getHost().getName())
                    .setStorages(vm.getStorages())
                    .setNetworks(vm.getNetworks())
                    .setSize(vm.getCapacityKb())
                    .setAllocatedSize(vm.getAllocatedKb())
                    .setSavePointCount(vm.getSavepoints().size())
                    .setLastCreatedSavePoint(last != null ? last.getCreated() : null)
                    .setJobCount(jobs.size())
                    .setPoweredOn(vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON);
            return new ReplicaDetailResponse().setJobs(jobs).setReplicaInfo(replicaInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public String getSubTypeString(Object subType) {
        // Hyper-V items have no sub-type, so no sub-type label exists.
        return null;
    }

    @Override
    public void updateSubTypeItem(ItemDto item) {
        // Hyper-V items have no sub-type.
    }
}
