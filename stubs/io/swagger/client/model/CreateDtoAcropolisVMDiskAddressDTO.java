/*
 * Stand-in for io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO (the generated Nutanix
 * Prism v2 REST client, which no registry serves): where a disk goes, or which disk is meant.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of the
 * API.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

public class CreateDtoAcropolisVMDiskAddressDTO {

	public enum DeviceBusEnum {
		@SerializedName(value = "scsi", alternate = {"SCSI"})
		SCSI,
		@SerializedName(value = "ide", alternate = {"IDE"})
		IDE,
		@SerializedName(value = "pci", alternate = {"PCI"})
		PCI,
		@SerializedName(value = "sata", alternate = {"SATA"})
		SATA,
		@SerializedName(value = "spapr", alternate = {"SPAPR"})
		SPAPR
	}

	private DeviceBusEnum deviceBus;
	private String vmdiskUuid;

	public CreateDtoAcropolisVMDiskAddressDTO deviceBus(DeviceBusEnum deviceBus) {
		this.deviceBus = deviceBus;
		return this;
	}

	public CreateDtoAcropolisVMDiskAddressDTO vmdiskUuid(String vmdiskUuid) {
		this.vmdiskUuid = vmdiskUuid;
		return this;
	}

	@Override
	public String toString() {
		return "CreateDtoAcropolisVMDiskAddressDTO{"
				+ "deviceBus=" + deviceBus
				+ ", vmdiskUuid=" + vmdiskUuid
				+ "}";
	}
}
