/*
 * Stand-in for io.swagger.client.api.ClustersApi (the generated Nutanix Prism v2 REST client, which
 * no registry serves): the cluster requests of the Prism v2 API (/clusters).
 */
package io.swagger.client.api;

import java.util.LinkedHashMap;
import java.util.Map;

import io.swagger.client.model.GetBaseEntityCollectionltgetDtoApplianceConfigurationClusterDTOgt;
import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class ClustersApi {

	private final ApiClient2 apiClient;

	public ClustersApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	public GetBaseEntityCollectionltgetDtoApplianceConfigurationClusterDTOgt getClusters(Integer count, String filterCriteria, String sortCriteria, String searchString,
			Integer page, String projection, String searchAttributeList) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("count", count);
		query.put("filter_criteria", filterCriteria);
		query.put("sort_criteria", sortCriteria);
		query.put("search_string", searchString);
		query.put("page", page);
		query.put("projection", projection);
		query.put("search_attribute_list", searchAttributeList);
		return apiClient.invokeAPI("GET", "/clusters/", query, null, GetBaseEntityCollectionltgetDtoApplianceConfigurationClusterDTOgt.class);
	}

	public GetDtoApplianceConfigurationClusterDTO getCluster(String uuid, String projection) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("projection", projection);
		return apiClient.invokeAPI("GET", "/clusters/" + Paths.segment(uuid), query, null, GetDtoApplianceConfigurationClusterDTO.class);
	}
}
