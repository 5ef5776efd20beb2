/*
 * Holds a tenant's monitoring license usage: used VM units, hypervisor type and hosts. Because
 * every field is final, @Data generates only getters, equals/hashCode/toString and a constructor
 * taking all four fields in declaration order.
 */
package com.company.product.services.licensing.allocation.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.Collection;

import lombok.Data;

@Data
public class AddMonitoringStateRequest {
	private final Long tenantId;
	private final Collection<LicensedUnitIdentifier> usedVmItems;
	private final CommonConstants.HvType hvType;
	private final Collection<UsedHostInfo> usedHosts;
}
