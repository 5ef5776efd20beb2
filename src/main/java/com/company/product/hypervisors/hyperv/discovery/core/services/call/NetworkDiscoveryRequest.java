package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.libs.hyperv.model.NetWork;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Pairs one NetWork with a RefreshContext; both are null until their chained setters run.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class NetworkDiscoveryRequest {

	private RefreshContext refreshContext;

	private NetWork network;
}
