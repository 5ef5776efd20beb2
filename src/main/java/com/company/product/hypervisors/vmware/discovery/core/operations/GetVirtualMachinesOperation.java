/*
 * Looks up VMware VMs in inventory by name or by managed object id, using an exact or partial
 * match. The identification method picks the attribute, the options pick which gr query runs, and
 * every failure is wrapped into VmwareDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * An operation that searches through VMs by name or managed object id based on the provided
 * identification method and the identification method options.
 */
@Component("VmwareGetVirtualMachinesOperation")
public class GetVirtualMachinesOperation extends AbstractVmwareDiscoveryOperation {

	public List<VirtualMachine> run(GetVirtualMachinesRequest req) throws VmwareDiscoveryServiceException {
		try {
			final String attribute;
			// Identification methods other than NAME and ID give an empty list, not an error.
			switch (req.getIdentificationMethod()) {
				case NAME:
					attribute = "name";
					break;
				case ID:
					// ID maps to morId, the managed object id, not the database id.
					attribute = "morId";
					break;
				default:
					attribute = null;
					break;
			}

			if (attribute == null) {
				return Collections.<VirtualMachine>emptyList();
			}

			// The search string goes to gr unchanged; this method neither trims it nor checks it
			// for null.
			final String searchString = req.getSearchString();
			switch (req.getIdentificationMethodOptions()) {
				case EQUALS:
					return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, new Object[]{attribute, searchString});
				case CONTAINS:
					return gr.searchByPartialSortedByName(VirtualMachine.class, attribute, searchString);
				case STARTS_WITH:
					return gr.searchByStartingSortedByName(VirtualMachine.class, attribute, searchString);
				case ENDS_WITH:
					return gr.searchByEndingSortedByName(VirtualMachine.class, attribute, searchString);
				default:
					throw new FeatureNotSupportedException("Unsupported option: " + req.getIdentificationMethodOptions());
			}
		} catch (Throwable t) {
			// A null method or option makes its switch throw NullPointerException, which is
			// wrapped here as well.
			throw new VmwareDiscoveryServiceException(t);
		}
	}
}
