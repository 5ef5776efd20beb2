/*
 * Result object holding a disk update response and three device flags for one VM. All four values
 * are set only by the constructor and read back through getters. The three flags are final; the
 * disk response field is not, but the class has no setter for it.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

public class UpdateVmDevicesResponse {
	private UpdateVmDisksResponse disksUpdateResponse;
	private final boolean hasNvdimmController;
	private final boolean hasNvdimmModule;
	private final boolean isVClsVm;

	public UpdateVmDevicesResponse(UpdateVmDisksResponse disksUpdateResponse, boolean hasNvdimmController,
			boolean hasNvdimmModule, boolean isVClsVm) {
		this.disksUpdateResponse = disksUpdateResponse;
		this.hasNvdimmController = hasNvdimmController;
		this.hasNvdimmModule = hasNvdimmModule;
		this.isVClsVm = isVClsVm;
	}

	public UpdateVmDisksResponse getDisksUpdateResponse() {
		return disksUpdateResponse;
	}

	public boolean isHasNvdimmController() {
		return hasNvdimmController;
	}

	public boolean isHasNvdimmModule() {
		return hasNvdimmModule;
	}


	public boolean isVClsVm() {
		return isVClsVm;
	}
}
