package com.company.product.hypervisors.hyperv.discovery.core.services.call;

import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.libs.hyperv.model.Node;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Filled by chaining, e.g. new HostDiscoveryRequest().setRefreshContext(ctx).setNode(node); a
 * field left unset reads back null.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class HostDiscoveryRequest {

	private RefreshContext refreshContext;

	private Node node;
}
