/*
 * Stand-in for io.swagger.client.model.CreateDtoUhuraVmDiskCreateDTO (the generated Nutanix Prism
 * v2 REST client, which no registry serves): a new empty disk. Fields carry the JSON names in camel
 * case; ApiClient2 maps them to the snake_case names of the API.
 */
package io.swagger.client.model;

public class CreateDtoUhuraVmDiskCreateDTO {

	private String storageContainerUuid;
	private Long size;

	public CreateDtoUhuraVmDiskCreateDTO storageContainerUuid(String storageContainerUuid) {
		this.storageContainerUuid = storageContainerUuid;
		return this;
	}

	public CreateDtoUhuraVmDiskCreateDTO size(Long size) {
		this.size = size;
		return this;
	}

	@Override
	public String toString() {
		return "CreateDtoUhuraVmDiskCreateDTO{"
				+ "storageContainerUuid=" + storageContainerUuid
				+ ", size=" + size
				+ "}";
	}
}
