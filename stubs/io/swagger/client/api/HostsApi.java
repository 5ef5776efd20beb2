/*
 * Stand-in for io.swagger.client.api.HostsApi (the generated Nutanix Prism v2 REST client, which no
 * registry serves): the host requests of the Prism v2 API (/hosts).
 */
package io.swagger.client.api;

import java.util.LinkedHashMap;
import java.util.Map;

import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt;
import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class HostsApi {

	private final ApiClient2 apiClient;

	public HostsApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	public GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt getHosts(Integer count, String filterCriteria, String sortCriteria, String searchString,
			Integer page, String projection, String searchAttributeList) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("count", count);
		query.put("filter_criteria", filterCriteria);
		query.put("sort_criteria", sortCriteria);
		query.put("search_string", searchString);
		query.put("page", page);
		query.put("projection", projection);
		query.put("search_attribute_list", searchAttributeList);
		return apiClient.invokeAPI("GET", "/hosts/", query, null, GetBaseEntityCollectionltgetDtoApplianceConfigurationNodeDTOgt.class);
	}

	public GetDtoApplianceConfigurationNodeDTO getHost(String uuid, String projection) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("projection", projection);
		return apiClient.invokeAPI("GET", "/hosts/" + Paths.segment(uuid), query, null, GetDtoApplianceConfigurationNodeDTO.class);
	}
}
