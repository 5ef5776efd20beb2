/*
 * Looks up Nutanix VMs through the resolver. The request's identification method picks the
 * attribute, name or vmId, and its options pick the kind of match. Unrecognised methods yield an
 * empty list. Unrecognised options and any resolver failure surface as
 * NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An operation that searches through VMs by name or VM id based on the provided identification method and the
 * identification method options.
 *
 */
@Component("NutanixGetVirtualMachinesOperation")
public class GetVirtualMachinesOperation  extends AbstractNutanixDiscoveryOperation {

	/**
	 * Declared and injected in this class, so the gr calls in run use this field.
	 */
	@Autowired
	private GenericResolver gr;
	
	public List<VirtualMachine> run(GetVirtualMachinesRequest req) throws NutanixDiscoveryServiceException {
		try{
			final String attribute;
			// Identification methods other than NAME and ID give an empty list, not an error.
			switch (req.getIdentificationMethod()) {
				case NAME:
					// These are property names of VirtualMachine that the resolver queries by, not
					// display labels.
					attribute = "name";
					break;
				case ID:
					attribute = "vmId";
					break;
				default:
					attribute = null;
					break;
			}
			
			// For method NAME, option STARTS_WITH and search string "web", this runs
			// searchByStartingSortedByName on the attribute name with "web".
			if (attribute != null) {
				// The search string is passed unchanged, with no trimming or case change, so any
				// case handling depends on the resolver call chosen.
				final String searchString = req.getSearchString();
				
				// A null options value fails in this switch with a NullPointerException, which is
				// wrapped like any other failure.
				switch (req.getIdentificationMethodOptions()) {
					case EQUALS:
						// EQUALS passes an attribute/value pair with Restriction.NAME_ASC_CI. The
						// other options use the matching partial search sorted by name.
						return gr.getMultipleByAttribute(VirtualMachine.class, Restriction.NAME_ASC_CI, new Object[]{attribute, searchString});
					case CONTAINS:
						return gr.searchByPartialSortedByName(VirtualMachine.class, attribute, searchString);
					case STARTS_WITH:
						return gr.searchByStartingSortedByName(VirtualMachine.class, attribute, searchString);
					case ENDS_WITH:
						return gr.searchByEndingSortedByName(VirtualMachine.class, attribute, searchString);
					default:
						// Unknown options throw, and the exception is wrapped like any other
						// failure.
						throw new FeatureNotSupportedException("Unsupported option: " + req.getIdentificationMethodOptions());
				}
			} else {
				return Collections.<VirtualMachine>emptyList();
			}
		}catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
}
