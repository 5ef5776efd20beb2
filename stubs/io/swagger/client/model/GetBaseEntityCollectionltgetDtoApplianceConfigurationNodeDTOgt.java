/*
 * Stand-in for
 * io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt (the
 * generated Nutanix Prism v2 REST client, which no registry serves): a list of
 * GetDtoApplianceConfigurationNodeDTO entities, as Prism returns them. Fields carry the JSON names
 * in camel case; ApiClient2 maps them to the snake_case names of the API.
 */
package io.swagger.client.model;

import java.util.List;

/**
 * Unlike the generated model, this stub has a getter only: no setter, equals or hashCode; Gson
 * fills the list.
 */
public class GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt {

	private List<GetDtoApplianceConfigurationNodeDTO> entities;

	public List<GetDtoApplianceConfigurationNodeDTO> getEntities() {
		return entities;
	}
}
