/*
 * Stand-in for io.swagger.client.model.GetDtoUhuraVmConfigDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * a virtual machine as Prism describes it.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode, so Gson
 * reflection alone fills its fields and nested lists.
 */
public class GetDtoUhuraVmConfigDTO {

	public enum PowerStateEnum {
		@SerializedName(value = "unknown", alternate = {"UNKNOWN"})
		UNKNOWN,
		@SerializedName(value = "off", alternate = {"OFF"})
		OFF,
		@SerializedName(value = "powering_on", alternate = {"POWERING_ON"})
		POWERING_ON,
		@SerializedName(value = "on", alternate = {"ON"})
		ON,
		@SerializedName(value = "shutting_down", alternate = {"SHUTTING_DOWN"})
		SHUTTING_DOWN,
		@SerializedName(value = "powering_off", alternate = {"POWERING_OFF"})
		POWERING_OFF,
		@SerializedName(value = "pausing", alternate = {"PAUSING"})
		PAUSING,
		@SerializedName(value = "paused", alternate = {"PAUSED"})
		PAUSED,
		@SerializedName(value = "suspending", alternate = {"SUSPENDING"})
		SUSPENDING,
		@SerializedName(value = "suspended", alternate = {"SUSPENDED"})
		SUSPENDED,
		@SerializedName(value = "resuming", alternate = {"RESUMING"})
		RESUMING,
		@SerializedName(value = "resetting", alternate = {"RESETTING"})
		RESETTING,
		@SerializedName(value = "migrating", alternate = {"MIGRATING"})
		MIGRATING
	}

	private String uuid;
	private String name;
	private Long memoryMb;
	private Integer numVcpus;
	private Integer numCoresPerVcpu;
	private PowerStateEnum powerState;
	private String hostUuid;
	private String guestDriverVersion;
	private List<GetDtoUhuraVmDiskInfoDTO> vmDiskInfo;
	private List<GetDtoAcropolisVMNicSpecDTO> vmNics;

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public Long getMemoryMb() {
		return memoryMb;
	}

	public Integer getNumVcpus() {
		return numVcpus;
	}

	public Integer getNumCoresPerVcpu() {
		return numCoresPerVcpu;
	}

	public PowerStateEnum getPowerState() {
		return powerState;
	}

	public String getHostUuid() {
		return hostUuid;
	}

	public String getGuestDriverVersion() {
		return guestDriverVersion;
	}

	public List<GetDtoUhuraVmDiskInfoDTO> getVmDiskInfo() {
		return vmDiskInfo;
	}

	public List<GetDtoAcropolisVMNicSpecDTO> getVmNics() {
		return vmNics;
	}

	@Override
	public String toString() {
		return "GetDtoUhuraVmConfigDTO{"
				+ "uuid=" + uuid
				+ ", name=" + name
				+ ", memoryMb=" + memoryMb
				+ ", numVcpus=" + numVcpus
				+ ", numCoresPerVcpu=" + numCoresPerVcpu
				+ ", powerState=" + powerState
				+ ", hostUuid=" + hostUuid
				+ ", guestDriverVersion=" + guestDriverVersion
				+ ", vmDiskInfo=" + vmDiskInfo
				+ ", vmNics=" + vmNics
				+ "}";
	}
}
