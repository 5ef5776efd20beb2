/*
 * Shared base for the NAS discovery operations: it gives subclasses the item and file-share
 * services as protected fields, plus one helper that copies an item's name onto its file share.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasDiscoveryItemService;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the NAS discovery operations.
 */
public abstract class AbstractNasDiscoveryOperation extends AbstractDiscoveryOperation {

	@Autowired
	protected NasDiscoveryItemService nasDiscoveryItemService;

	/**
	 * Finds the share that belongs to a discovery item; subclasses also use it to discover and
	 * remove shares.
	 */
	@Autowired
	protected NasFileShareService nasFileShareService;

	/**
	 * Gives the item's file share the item's name; an item without a share yet is left alone.
	 */
	protected void updateNasFileShareName(NasDiscoveryItem di) {
		NasFileShare fileShare = nasFileShareService.getByDi(di);
		if (fileShare != null) {
			fileShare.setName(di.getName());
			// Only the name changes before the share is handed to gr.save; no other share field is
			// touched here.
			gr.save(fileShare);
		}
	}
}
