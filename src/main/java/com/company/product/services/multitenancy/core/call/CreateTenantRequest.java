/*
 * Chainable input for MultitenancyService.create. It holds a remote flag, contact details,
 * Long/String label pairs and allocation quotas for each kind of resource.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.dto.Pair;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateTenantRequest {

	/**
	 * For a boolean field named isX, Lombok drops the prefix, so the accessors are
	 * isRemoteTenant() and setRemoteTenant(boolean).
	 */
	private boolean isRemoteTenant;

	private String name;

	private String email;

	private String website;

	private String address;

	private String phone;

	private boolean showName;

	private List<Pair<Long, String>> labels;

	/**
	 * The int quotas default to 0 when never set. allocatedNasSize is a Long, so it stays null
	 * instead.
	 */
	private int allocated;

	private int allocatedProtectedVms;

	private int allocatedForRtr;

	private int allocatedProtectedVmsForRtr;

	private int allocatedForMonitoring;

	private int allocatedEc2Instance;

	private int allocatedPhysicalServer;

	private int allocatedPhysicalWorkstation;

	private int allocatedOffice365User;

	private int allocatedOracleDatabase;

	private int allocatedMonitoredVm;

	private Long allocatedNasSize;

	/**
	 * A raw Map, so its key and value types are not checked at compile time.
	 */
	private Map tempInventoryNodes;

}
