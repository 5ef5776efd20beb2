/*
 * Extends the generic discovery operation base with the three Nutanix services, so concrete
 * operations get them without declaring their own.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.services.HostService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for Nutanix discovery operations. Subclasses reach the VM, volatile-object and host
 * services through these injected protected fields.
 */
public abstract class AbstractNutanixDiscoveryOperation extends AbstractDiscoveryOperation{

	@Autowired
	protected VirtualMachineService virtualMachineService;
	
	@Autowired
	protected VolatileObjectService volatileObjectService;

	/**
	 * A subclass that declares a field with the same name hides this one. Each field is injected
	 * on its own.
	 */
	@Autowired
	protected HostService hostService;
}
