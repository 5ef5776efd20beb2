/*
 * Stand-in for io.swagger.client.model.GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt (the
 * generated Nutanix Prism v2 REST client, which no registry serves): a list of
 * GetDtoUhuraVmConfigDTO entities, as Prism returns them. Fields carry the JSON names in camel
 * case; ApiClient2 maps them to the snake_case names of the API.
 */
package io.swagger.client.model;

import java.util.List;

/**
 * Unlike the generated model, this stub has only a getter: no setter, equals or hashCode.
 */
public class GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt {

	private List<GetDtoUhuraVmConfigDTO> entities;

	public List<GetDtoUhuraVmConfigDTO> getEntities() {
		return entities;
	}
}
