/*
 * Connects vCloud vApps and VMs to global search. The two query builders return SQL text for
 * protected and unprotected items. The detail call turns a hit's vid back into its stored entity:
 * the vid splits into a type name and a numeric id, and the type decides whether VM facts or vApp
 * container facts are filled in. The jobs that use the item are added last. Replica calls return
 * null or throw, and every failure on the detail path leaves as a GlobalSearchServiceException.
 */
package com.company.product.hypervisors.vcloud.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.proxmox.globalsearch.dto.item.vm.VmInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.protecteditem.container.ContainerInfoDto;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.globalsearch.facade.query.search.protecteditem.GlobalSearchVcloudProtectedItemQuery;
import com.company.product.hypervisors.vcloud.globalsearch.facade.query.search.unprotecteditem.GlobalSearchVcloudUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * vCloud Director integration for global search: the queries over its vApps and VMs, and the
 * details of a found item. vCloud has no replicas.
 */
@Service
public class GlobalSearchVcloudIntegration implements GlobalSearchHypervisorIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Override
    public List<String> buildProtectedItemQuery(String searchText) {
        // A new query object is made per call; it has no fields, and it returns one statement for
        // vApps followed by one for VMs.
        return new GlobalSearchVcloudProtectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText) {
        return new GlobalSearchVcloudUnprotectedItemQuery().buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText) {
        // Returns null rather than an empty list, so a caller that iterates the result without a
        // check gets a NullPointerException.
        return null;
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
        try {
            // getOne is the type name, mapped onto VCLOUD_TYPE below; getTwo is the entity id used
            // to load the VM or vApp.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            ApiConstants.VCLOUD_TYPE type = DtoHelperService.convertTo(ApiConstants.VCLOUD_TYPE.class, pair.getOne());
            ProtectedItemDetailResponse response = new ProtectedItemDetailResponse();
            // Only the VM and vApp types are handled, and any other value throws
            // FeatureNotSupportedException. A null type makes the switch itself throw
            // NullPointerException. The catch below wraps both.
            switch (type) {
                case VCLOUD_VM:
                    VirtualMachine vm = gr.get(VirtualMachine.class, pair.getTwo());
                    // Sizes are passed on in the KB units the VM reports them in. A VM without a
                    // host gets a null host name instead of a failure.
                    response.setItemInfo(new VmInfoDto()
                            .setDatastores(vm.getStorages())
                            .setNetworks(vm.getNetworks())
                            .setHost(vm.getHost() != null ? vm.getHost().getName() : null)
                            .setSize(vm.getCapacityKb())
                            .setAllocatedSize(vm.getAllocatedKb()));
                    break;
                case VCLOUD_VAPP:
                    Vapp vapp = gr.get(Vapp.class, pair.getTwo());
                    // The children figure is the count the resolver returns for VirtualMachine
                    // instances whose vapp property is this vApp, so the VMs themselves are not
                    // loaded.
                    ContainerInfoDto containerInfo = new ContainerInfoDto()
                            .setChildren(gr.getInstanceCount(VirtualMachine.class, null, "vapp", vapp));
                    // A vApp without a VDC is shown with no parent rather than failing.
                    if (vapp.getVdc() != null) {
                        containerInfo.setParent(vapp.getVdc().getName());
                    }
                    response.setItemInfo(containerInfo);
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
            // Runs for both types, and only after the item info was built. It lists the jobs that
            // use the vid as either source or target.
            List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
            return response.setJobs(jobs);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
        // Always throws. buildReplicaQuery returns null, so this integration offers no replica ids
        // to ask about.
        throw new GlobalSearchServiceException(new FeatureNotSupportedException());
    }

    @Override
    public String getSubTypeString(Object subType) {
        // Returns null for any input; updateSubTypeItem below likewise leaves the item unchanged.
        return null;
    }

    @Override
    public void updateSubTypeItem(ItemDto item) {
        // vCloud items have no sub-type.
    }
}
