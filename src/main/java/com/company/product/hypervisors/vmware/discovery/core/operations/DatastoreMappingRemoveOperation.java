/*
 * Lets VMware discovery clear datastore-to-volume mappings by datastore id without knowing any
 * storage array type.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import java.util.List;

/**
 * Forgets which volumes of a storage array back the VMware datastores with these ids; each
 * storage array integration keeps such a mapping.
 */
public interface DatastoreMappingRemoveOperation {

	void removeByDatastoreIds(List<Long> datastoreIds);
}
