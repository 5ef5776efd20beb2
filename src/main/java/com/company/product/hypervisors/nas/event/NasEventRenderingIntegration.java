/*
 * Supplies the NAS message keys that the shared describe overload turns into a JobTypeDescriptor
 * for rendering job events.
 */
package com.company.product.hypervisors.nas.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

/**
 * Message keys of NAS job events: the source and the target are file shares.
 */
@Service
public class NasEventRenderingIntegration extends AbstractEventRenderingIntegration {

	@Override
	public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
		String keyHvType = "nas";
		String keySourceObject = "common.file_share";
		String keyTargetObject = "common.file_share";
		// The folder and overlay keys fill the disk and snapshot slots of the shared describe.
		String keyDisk = "common.folder";
		String keySnapshot = "common.overlay";
		String keyStorage = "common.storage";
		String keyHost = "common.host";

		return describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, keyStorage,
				keyHost);
	}
}
