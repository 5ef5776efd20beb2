/*
 * Empty subclass of AbstractDiscoveryOperation that the NetApp operations below extend.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

public class AbstractNetAppDiscoveryOperation extends AbstractDiscoveryOperation {
}
