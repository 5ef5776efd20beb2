/*
 * Stand-in for io.swagger.client.api.NetworksApi (the generated Nutanix Prism v2 REST client, which
 * no registry serves): the network requests of the Prism v2 API (/networks).
 */
package io.swagger.client.api;

import java.util.LinkedHashMap;
import java.util.Map;

import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class NetworksApi {

	private final ApiClient2 apiClient;

	public NetworksApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	/** All networks; with includeAddressAssignments the IP address management settings come along. */
	public GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt getNetworks(Boolean includeAddressAssignments) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("include_address_assignments", includeAddressAssignments);
		return apiClient.invokeAPI("GET", "/networks/", query, null, GetBaseEntityCollectionltgetDtoAcropolisNetworkConfigDTOgt.class);
	}

	public GetDtoAcropolisNetworkConfigDTO getNetwork(String uuid) throws ApiException {
		return apiClient.invokeAPI("GET", "/networks/" + Paths.segment(uuid), null, null, GetDtoAcropolisNetworkConfigDTO.class);
	}
}
