/*
 * Stand-in for io.swagger.client.model.CreateDtoUhuraVmDiskCloneDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * the disk a new disk is cloned from.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

public class CreateDtoUhuraVmDiskCloneDTO {

	private CreateDtoAcropolisVMDiskAddressDTO diskAddress;
	private Long minimumSize;

	public CreateDtoUhuraVmDiskCloneDTO diskAddress(CreateDtoAcropolisVMDiskAddressDTO diskAddress) {
		this.diskAddress = diskAddress;
		return this;
	}

	public CreateDtoUhuraVmDiskCloneDTO minimumSize(Long minimumSize) {
		this.minimumSize = minimumSize;
		return this;
	}

	@Override
	public String toString() {
		return "CreateDtoUhuraVmDiskCloneDTO{"
				+ "diskAddress=" + diskAddress
				+ ", minimumSize=" + minimumSize
				+ "}";
	}
}
