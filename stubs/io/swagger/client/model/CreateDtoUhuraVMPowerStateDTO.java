/*
 * Stand-in for io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO (the generated Nutanix Prism
 * v2 REST client, which no registry serves): a power state change of a virtual machine. Fields
 * carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of the API.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

public class CreateDtoUhuraVMPowerStateDTO {

	public enum TransitionEnum {
		@SerializedName(value = "ON", alternate = {"on"})
		ON,
		@SerializedName(value = "OFF", alternate = {"off"})
		OFF,
		@SerializedName(value = "POWERCYCLE", alternate = {"powercycle"})
		POWERCYCLE,
		@SerializedName(value = "RESET", alternate = {"reset"})
		RESET,
		@SerializedName(value = "PAUSE", alternate = {"pause"})
		PAUSE,
		@SerializedName(value = "SUSPEND", alternate = {"suspend"})
		SUSPEND,
		@SerializedName(value = "RESUME", alternate = {"resume"})
		RESUME,
		@SerializedName(value = "ACPI_SHUTDOWN", alternate = {"acpi_shutdown"})
		ACPI_SHUTDOWN,
		@SerializedName(value = "ACPI_REBOOT", alternate = {"acpi_reboot"})
		ACPI_REBOOT
	}

	private String uuid;
	private String hostUuid;
	private TransitionEnum transition;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setHostUuid(String hostUuid) {
		this.hostUuid = hostUuid;
	}

	public void setTransition(TransitionEnum transition) {
		this.transition = transition;
	}

	@Override
	public String toString() {
		return "CreateDtoUhuraVMPowerStateDTO{"
				+ "uuid=" + uuid
				+ ", hostUuid=" + hostUuid
				+ ", transition=" + transition
				+ "}";
	}
}
