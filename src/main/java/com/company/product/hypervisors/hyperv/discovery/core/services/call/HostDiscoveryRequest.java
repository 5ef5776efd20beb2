/*
 * Input to host discovery. HostService.discover reads the discovery item, Hyper-V service, cluster
 * and timestamp from refreshContext, and the name and enabled state from computerSystem, so both
 * fields must be set before that call.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Filled by chaining, e.g. new HostDiscoveryRequest().setComputerSystem(host).setRefreshContext(ctx);
 * a field left unset reads back null.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class HostDiscoveryRequest {

	private RefreshContext refreshContext;

	/**
	 * The host's own computer system as Hyper-V reports it.
	 */
	private Msvm_ComputerSystem computerSystem;
}
