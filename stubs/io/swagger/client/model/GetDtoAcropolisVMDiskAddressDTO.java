/*
 * Stand-in for io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO (the generated Nutanix Prism
 * v2 REST client, which no registry serves): where a disk is attached, and which disk it is. Fields
 * carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of the API.
 */
package io.swagger.client.model;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode; Gson
 * sets the fields.
 */
public class GetDtoAcropolisVMDiskAddressDTO {

	private String diskLabel;
	private String vmdiskUuid;
	private String volumeGroupUuid;

	public String getDiskLabel() {
		return diskLabel;
	}

	public String getVmdiskUuid() {
		return vmdiskUuid;
	}

	public String getVolumeGroupUuid() {
		return volumeGroupUuid;
	}

	@Override
	public String toString() {
		return "GetDtoAcropolisVMDiskAddressDTO{"
				+ "diskLabel=" + diskLabel
				+ ", vmdiskUuid=" + vmdiskUuid
				+ ", volumeGroupUuid=" + volumeGroupUuid
				+ "}";
	}
}
