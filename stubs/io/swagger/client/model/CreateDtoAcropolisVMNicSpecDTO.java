/*
 * Stand-in for io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO (the generated Nutanix Prism
 * v2 REST client, which no registry serves): a network adapter of a virtual machine to create.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of the
 * API.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

public class CreateDtoAcropolisVMNicSpecDTO {

	public enum AdapterTypeEnum {
		@SerializedName(value = "e1000", alternate = {"E1000"})
		E1000,
		@SerializedName(value = "e1000e", alternate = {"E1000E"})
		E1000E,
		@SerializedName(value = "rtl8139", alternate = {"RTL8139"})
		RTL8139,
		@SerializedName(value = "vmxnet3", alternate = {"VMXNET3"})
		VMXNET3,
		@SerializedName(value = "unsupported", alternate = {"UNSUPPORTED"})
		UNSUPPORTED
	}

	private AdapterTypeEnum adapterType;
	private String networkUuid;
	private Boolean requestIp;

	public CreateDtoAcropolisVMNicSpecDTO adapterType(AdapterTypeEnum adapterType) {
		this.adapterType = adapterType;
		return this;
	}

	public CreateDtoAcropolisVMNicSpecDTO networkUuid(String networkUuid) {
		this.networkUuid = networkUuid;
		return this;
	}

	public CreateDtoAcropolisVMNicSpecDTO requestIp(Boolean requestIp) {
		this.requestIp = requestIp;
		return this;
	}

	@Override
	public String toString() {
		return "CreateDtoAcropolisVMNicSpecDTO{"
				+ "adapterType=" + adapterType
				+ ", networkUuid=" + networkUuid
				+ ", requestIp=" + requestIp
				+ "}";
	}
}
