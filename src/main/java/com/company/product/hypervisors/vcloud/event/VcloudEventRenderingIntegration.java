/*
 * Picks the message keys for an event of a Vcloud job. It looks up the source object by vid to
 * choose between vApp, VM template and plain VM. It then passes that key, with fixed keys for
 * disks, snapshots, storage profiles and hosts, to the shared describe.
 */
package com.company.product.hypervisors.vcloud.event;

import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.inventory.core.InventoryUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The words events of Vcloud jobs use for what they work on.
 */
@Service("vcloudEventRenderingIntegration")
public class VcloudEventRenderingIntegration extends AbstractEventRenderingIntegration {

	@Autowired
	protected GenericResolver gr;

	@Override
	public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
		boolean isVmTemplate = false;
		// A null vid skips the lookup and leaves object null, so the template check below stays
		// false.
		Identifiable object = sourceVid == null ? null : (Identifiable) InventoryUtils.get(gr, sourceVid);
		if (object instanceof VmTemplateAware) {
			isVmTemplate = ((VmTemplateAware) object).isVmTemplate();
		}
		// The vApp test wins over the template flag. A vApp vid gets common.vapp whatever its
		// object reported; otherwise a template gets common.vm_template and anything else
		// common.vm.
		boolean isVapp = VcloudJobUtils.isVapp(sourceVid);
		String keySourceObject = isVapp ? "common.vapp" : (isVmTemplate ? "common.vm_template" : "common.vm");
		// The target of the job is described with the same key as its source.
		String keyTargetObject = keySourceObject;
		return describe(activity, "vcloud", keySourceObject, keyTargetObject, "common.virtual_disk", "common.snapshot", "common.storage_profile", "common.host");
	}
}
