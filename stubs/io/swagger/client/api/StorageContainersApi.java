/*
 * Stand-in for io.swagger.client.api.StorageContainersApi (the generated Nutanix Prism v2 REST
 * client, which no registry serves): the storage container requests of the Prism v2 API
 * (/storage_containers).
 */
package io.swagger.client.api;

import java.util.LinkedHashMap;
import java.util.Map;

import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt;
import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class StorageContainersApi {

	private final ApiClient2 apiClient;

	public StorageContainersApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	public GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt getContainers(Integer count, String filterCriteria, String sortCriteria, String searchString,
			Integer page, String projection, String searchAttributeList) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("count", count);
		query.put("filter_criteria", filterCriteria);
		query.put("sort_criteria", sortCriteria);
		query.put("search_string", searchString);
		query.put("page", page);
		query.put("projection", projection);
		query.put("search_attribute_list", searchAttributeList);
		return apiClient.invokeAPI("GET", "/storage_containers/", query, null, GetBaseEntityCollectionltgetDtoApplianceConfigurationContainerDTOgt.class);
	}

	public GetDtoApplianceConfigurationContainerDTO getContainer(String uuid, String projection) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("projection", projection);
		return apiClient.invokeAPI("GET", "/storage_containers/" + Paths.segment(uuid), query, null, GetDtoApplianceConfigurationContainerDTO.class);
	}
}
