/*
 * Describes job events for Proxmox objects by choosing message keys and delegating to the
 * inherited describe. It loads the source object by vid and picks VM-template wording when the
 * object reports itself as a template. Otherwise it uses plain VM wording.
 */
package com.company.product.hypervisors.proxmox.event;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.inventory.core.InventoryUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxEventRenderingIntegration extends AbstractEventRenderingIntegration {
	@Autowired
	protected GenericResolver gr;

	@Override
	public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
		boolean isVmTemplate = false;

		// If the vid resolves to nothing or to an object that is not VmTemplateAware, the
		// instanceof test fails and isVmTemplate stays false.
		Identifiable object = (Identifiable) InventoryUtils.get(this.gr, sourceVid);
		if ((object instanceof VmTemplateAware)) {
			isVmTemplate = ((VmTemplateAware) object).isVmTemplate();
		}

		String keyHvType = "proxmox";
		// Source and target use the same key: for a template both become common.vm_template,
		// otherwise both are common.vm.
		String keySourceObject = isVmTemplate ? "common.vm_template" : "common.vm";
		String keyTargetObject = isVmTemplate ? "common.vm_template" : "common.vm";
		// Disk, snapshot, storage and host keys are fixed; the snapshot wording uses the overlay
		// key.
		String keyDisk = "common.virtual_disk";
		String keySnapshot = "common.overlay";
		String keyStorage = "common.storage";
		String keyHost = "common.host";

		return describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, keyStorage,
				keyHost);
	}
}
