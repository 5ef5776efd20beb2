/*
 * Stand-in for io.swagger.client.model.GetDtoAcropolisVMNicSpecDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * a network adapter of a virtual machine.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode, so Gson
 * reflection alone sets its fields.
 */
public class GetDtoAcropolisVMNicSpecDTO {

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
	private String macAddress;
	private String model;
	private String networkUuid;
	private String ipAddress;

	public AdapterTypeEnum getAdapterType() {
		return adapterType;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getModel() {
		return model;
	}

	public String getNetworkUuid() {
		return networkUuid;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	@Override
	public String toString() {
		return "GetDtoAcropolisVMNicSpecDTO{"
				+ "adapterType=" + adapterType
				+ ", macAddress=" + macAddress
				+ ", model=" + model
				+ ", networkUuid=" + networkUuid
				+ ", ipAddress=" + ipAddress
				+ "}";
	}
}
