/*
 * Stand-in for io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt (the
 * generated Nutanix Prism v2 REST client, which no registry serves): a list of
 * GetDtoAcropolisImageInfoDTO entities, as Prism returns them. Fields carry the JSON names in camel
 * case; ApiClient2 maps them to the snake_case names of the API.
 */
package io.swagger.client.model;

import java.util.List;

public class GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt {

	private List<GetDtoAcropolisImageInfoDTO> entities;

	public List<GetDtoAcropolisImageInfoDTO> getEntities() {
		return entities;
	}
}
