/*
 * Stand-in for io.swagger.client.api.SnapshotsApi (the generated Nutanix Prism v2 REST client,
 * which no registry serves): the snapshot requests of the Prism v2 API (/snapshots).
 */
package io.swagger.client.api;

import java.util.LinkedHashMap;
import java.util.Map;

import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoAcropolisSnapshotCreateDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisSnapshotInfoDTOgt;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class SnapshotsApi {

	private final ApiClient2 apiClient;

	public SnapshotsApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	/** The snapshots of one virtual machine. */
	public GetBaseEntityCollectionltgetDtoAcropolisSnapshotInfoDTOgt getSnapshots(String vmUuid) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("vm_uuid", vmUuid);
		return apiClient.invokeAPI("GET", "/snapshots/", query, null, GetBaseEntityCollectionltgetDtoAcropolisSnapshotInfoDTOgt.class);
	}

	public CreateDtoAcropolisReturnValueDTOTaskIdDTO createSnapshot(CreateDtoAcropolisSnapshotCreateDTO body) throws ApiException {
		return apiClient.invokeAPI("POST", "/snapshots/", null, body, CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
	}

	public DeleteDtoAcropolisReturnValueDTOTaskIdDTO deleteSnapshot(String uuid, Long logicalTimestamp) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("logical_timestamp", logicalTimestamp);
		return apiClient.invokeAPI("DELETE", "/snapshots/" + Paths.segment(uuid), query, null, DeleteDtoAcropolisReturnValueDTOTaskIdDTO.class);
	}
}
