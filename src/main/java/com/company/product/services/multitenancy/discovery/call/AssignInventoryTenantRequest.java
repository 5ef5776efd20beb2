/*
 * Request that carries the hypervisor types, the tenant and its inventory DTO for assigning
 * inventory to a tenant; each setter returns the same instance so calls can be chained.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.multitenancy.dto.TenantInventoryDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Set;

public class AssignInventoryTenantRequest {
	
	private Set<String> hvTypes;
	private Tenant tenant;
	private TenantInventoryDto tenantInventory;

	public Set<String> getHvTypes() {
		return hvTypes;
	}

	public AssignInventoryTenantRequest setHvTypes(Set<String> hvTypes) {
		this.hvTypes = hvTypes;
		return this;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public AssignInventoryTenantRequest setTenant(Tenant tenant) {
		this.tenant = tenant;
		return this;
	}

	public TenantInventoryDto getTenantInventory() {
		return tenantInventory;
	}

	public AssignInventoryTenantRequest setTenantInventory(TenantInventoryDto inventory) {
		this.tenantInventory = inventory;
		return this;
	}

	/**
	 * The tenant is left out of the text; only the hypervisor types and the inventory appear.
	 */
	@Override
	public String toString() {
		return "AssignInventoryTenantRequest{" +
				"hvTypes=" + hvTypes +
				", tenantInventory=" + tenantInventory +
				'}';
	}
}
