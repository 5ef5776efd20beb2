/*
 * Declares one platform's steps for tenant handling: picking its nodes, assigning them into a
 * tenant, refreshing and updating the copies, reporting what a tenant uses, and removing
 * references. Several methods take raw List and Map types, so implementations must cast the
 * elements themselves. Several declare plain Exception instead of the integration exception, so
 * callers must catch broadly. The two validations report conflicts, one into a result it is given
 * and one as returned names, rather than throwing, so a caller can collect every conflict before
 * it decides.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.dto.Pair;
import com.company.product.services.hypervisor.core.HypervisorTenantDiscoveryIntegrationException;
import com.company.product.services.hypervisor.core.call.tenant.RemoveDiOutOfLocalTenantRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.InventoryTenantDiscoveryRequest;
import com.company.product.services.multitenancy.core.call.RefreshInventoryTenantRequest;
import com.company.product.services.multitenancy.core.call.RemoveVirtualMachineInMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Copies one platform's part of the master inventory into the tenants that it is assigned to,
 * keeps the copies up to date and removes them again. Registered for its hypervisor type.
 */
public interface HypervisorTenantDiscoveryIntegration {

    /**
     * The inventory tree nodes of this platform among the given ones.
     */
    List filterNodes(List nodes) throws Exception;

    /**
     * The tenant and the nodes arrive inside the request object, not as separate arguments.
     */
    void assignInventoryToLocalTenant(InventoryTenantDiscoveryRequest request) throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * The master vids of the given virtual machines that the tenant uses.
     */
    Set<String> getVmVidInUsedIn(List masterVmVids, String tenantUuid) throws Exception;

    /**
     * This method, the two usage queries and createVirtualMachineFromLocalToMaster all declare
     * Exception, so callers cannot rely on receiving only the integration exception.
     */
    void removeVmOutOfMaster(RemoveVirtualMachineInMasterRequest request) throws Exception;

    /**
     * The machines are named by their vid strings and the tenant by its uuid, not by model
     * objects.
     */
    void refreshVms(List<String> vids, String tenantUuid) throws HypervisorTenantDiscoveryIntegrationException;

    void refreshInventory(RefreshInventoryTenantRequest request) throws HypervisorTenantDiscoveryIntegrationException;

    void updateAssignedVid(UpdateAssignedVidRequest request) throws HypervisorTenantDiscoveryIntegrationException;

    void removeDiReferenceOutOf(RemoveDiOutOfLocalTenantRequest request) throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * The master vids and names of the given inventory items, other than machines, that the
     * tenant uses.
     */
    List<Pair<String, String>> getInventoryVidInUsedExcludeVm(List masterInventoryVids, Tenant tenant) throws Exception;

    /**
     * Runs in the opposite direction to the other methods: from a tenant request toward the
     * master, returning the created machine.
     */
    VirtualMachine createVirtualMachineFromLocalToMaster(CreateVirtualMachineForMasterRequest request) throws Exception;

    /**
     * Takes the Tenant itself, where the refresh methods take a request or a uuid.
     */
    void updateInventories(Tenant tenant) throws HypervisorTenantDiscoveryIntegrationException;

    /**
     * Reports in the result the given inventory nodes, to be assigned to the tenant, whose items
     * the tenant already has from a discovery of its own.
     */
    void validateInventoryExistInLocalTenant(ValidateTenantInfoDto res, List<Map> nodes, String tenantUuid) throws Exception;

    /**
     * The names of the given inventory nodes' discovery items that are reached through a proxy
     * transporter that is not among the transporters assigned with them; none when this platform's
     * items are not reached through proxy transporters.
     */
    default List<String> validateInventoryWithDirectConnect(List<Map> inventoryNodes, List<TransporterHostDto> transporters)
            throws HypervisorTenantDiscoveryIntegrationException {
        // Returns an immutable empty list, so under the default no node fails this check. A caller
        // that adds to the result must copy it first.
        return Collections.emptyList();
    }
}
