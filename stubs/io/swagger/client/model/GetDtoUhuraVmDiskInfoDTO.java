/*
 * Stand-in for io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * a disk of a virtual machine.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode; Gson
 * sets the fields.
 */
public class GetDtoUhuraVmDiskInfoDTO {

	private Boolean isCdrom;
	private Boolean shared;
	private Long size;
	private String storageContainerUuid;
	private GetDtoAcropolisVMDiskAddressDTO diskAddress;

	public Boolean isIsCdrom() {
		return isCdrom;
	}

	public Boolean isShared() {
		return shared;
	}

	public Long getSize() {
		return size;
	}

	public String getStorageContainerUuid() {
		return storageContainerUuid;
	}

	public GetDtoAcropolisVMDiskAddressDTO getDiskAddress() {
		return diskAddress;
	}

	@Override
	public String toString() {
		return "GetDtoUhuraVmDiskInfoDTO{"
				+ "isCdrom=" + isCdrom
				+ ", shared=" + shared
				+ ", size=" + size
				+ ", storageContainerUuid=" + storageContainerUuid
				+ ", diskAddress=" + diskAddress
				+ "}";
	}
}
