/*
 * Stand-in for io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO (the generated
 * Nutanix Prism v2 REST client, which no registry serves): a storage container of a Nutanix
 * cluster. Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names
 * of the API.
 */
package io.swagger.client.model;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode; Gson
 * sets the fields.
 */
public class GetDtoApplianceConfigurationContainerDTO {

	private String storageContainerUuid;
	private String name;

	public String getStorageContainerUuid() {
		return storageContainerUuid;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "GetDtoApplianceConfigurationContainerDTO{"
				+ "storageContainerUuid=" + storageContainerUuid
				+ ", name=" + name
				+ "}";
	}
}
