/*
 * Stand-in for io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO (the generated Nutanix
 * Prism v2 REST client, which no registry serves): a host (node) of a Nutanix cluster. Fields carry
 * the JSON names in camel case; ApiClient2 maps them to the snake_case names of the API.
 */
package io.swagger.client.model;

/**
 * Unlike the generated model, this stub has getters only, without setters, equals or hashCode.
 */
public class GetDtoApplianceConfigurationNodeDTO {

	private String uuid;
	private String name;

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "GetDtoApplianceConfigurationNodeDTO{"
				+ "uuid=" + uuid
				+ ", name=" + name
				+ "}";
	}
}
