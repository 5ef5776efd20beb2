/*
 * Stand-in for io.swagger.client.model.CreateDtoUhuraVmConfigDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * the configuration of a virtual machine to create.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

import java.util.List;

public class CreateDtoUhuraVmConfigDTO {

	private String name;
	private String description;
	private Long memoryMb;
	private Integer numCoresPerVcpu;
	private Integer numVcpus;
	private String storageContainerUuid;
	private List<CreateDtoAcropolisVMNicSpecDTO> vmNics;
	private List<CreateDtoUhuraVMDiskDTO> vmDisks;

	public CreateDtoUhuraVmConfigDTO name(String name) {
		this.name = name;
		return this;
	}

	public CreateDtoUhuraVmConfigDTO description(String description) {
		this.description = description;
		return this;
	}

	public CreateDtoUhuraVmConfigDTO memoryMb(Long memoryMb) {
		this.memoryMb = memoryMb;
		return this;
	}

	public CreateDtoUhuraVmConfigDTO numCoresPerVcpu(Integer numCoresPerVcpu) {
		this.numCoresPerVcpu = numCoresPerVcpu;
		return this;
	}

	public CreateDtoUhuraVmConfigDTO numVcpus(Integer numVcpus) {
		this.numVcpus = numVcpus;
		return this;
	}

	public CreateDtoUhuraVmConfigDTO storageContainerUuid(String storageContainerUuid) {
		this.storageContainerUuid = storageContainerUuid;
		return this;
	}

	public CreateDtoUhuraVmConfigDTO vmNics(List<CreateDtoAcropolisVMNicSpecDTO> vmNics) {
		this.vmNics = vmNics;
		return this;
	}

	public CreateDtoUhuraVmConfigDTO vmDisks(List<CreateDtoUhuraVMDiskDTO> vmDisks) {
		this.vmDisks = vmDisks;
		return this;
	}

	@Override
	public String toString() {
		return "CreateDtoUhuraVmConfigDTO{"
				+ "name=" + name
				+ ", description=" + description
				+ ", memoryMb=" + memoryMb
				+ ", numCoresPerVcpu=" + numCoresPerVcpu
				+ ", numVcpus=" + numVcpus
				+ ", storageContainerUuid=" + storageContainerUuid
				+ ", vmNics=" + vmNics
				+ ", vmDisks=" + vmDisks
				+ "}";
	}
}
