/*
 * Stand-in for io.swagger.client.model.CreateDtoUhuraVMDiskDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * a disk of a virtual machine to create: a new one or a clone.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

public class CreateDtoUhuraVMDiskDTO {

	private CreateDtoAcropolisVMDiskAddressDTO diskAddress;
	private CreateDtoUhuraVmDiskCloneDTO vmDiskClone;
	private CreateDtoUhuraVmDiskCreateDTO vmDiskCreate;

	public CreateDtoUhuraVMDiskDTO diskAddress(CreateDtoAcropolisVMDiskAddressDTO diskAddress) {
		this.diskAddress = diskAddress;
		return this;
	}

	public CreateDtoUhuraVMDiskDTO vmDiskClone(CreateDtoUhuraVmDiskCloneDTO vmDiskClone) {
		this.vmDiskClone = vmDiskClone;
		return this;
	}

	public CreateDtoUhuraVMDiskDTO vmDiskCreate(CreateDtoUhuraVmDiskCreateDTO vmDiskCreate) {
		this.vmDiskCreate = vmDiskCreate;
		return this;
	}

	@Override
	public String toString() {
		return "CreateDtoUhuraVMDiskDTO{"
				+ "diskAddress=" + diskAddress
				+ ", vmDiskClone=" + vmDiskClone
				+ ", vmDiskCreate=" + vmDiskCreate
				+ "}";
	}
}
