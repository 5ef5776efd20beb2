/*
 * Stand-in for io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO (the generated
 * Nutanix Prism v2 REST client, which no registry serves): a Nutanix cluster. Fields carry the JSON
 * names in camel case; ApiClient2 maps them to the snake_case names of the API.
 */
package io.swagger.client.model;

import java.util.List;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode, so its
 * fields, hypervisorTypes included, are set only by Gson reflection.
 */
public class GetDtoApplianceConfigurationClusterDTO {

	private String uuid;
	private String name;
	private String clusterArch;
	private String version;
	private String fullVersion;
	private String nccVersion;
	private List<String> hypervisorTypes;

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public String getClusterArch() {
		return clusterArch;
	}

	public String getVersion() {
		return version;
	}

	public String getFullVersion() {
		return fullVersion;
	}

	public String getNccVersion() {
		return nccVersion;
	}

	public List<String> getHypervisorTypes() {
		return hypervisorTypes;
	}

	@Override
	public String toString() {
		return "GetDtoApplianceConfigurationClusterDTO{"
				+ "uuid=" + uuid
				+ ", name=" + name
				+ ", clusterArch=" + clusterArch
				+ ", version=" + version
				+ ", fullVersion=" + fullVersion
				+ ", nccVersion=" + nccVersion
				+ ", hypervisorTypes=" + hypervisorTypes
				+ "}";
	}
}
