/*
 * Stand-in for io.swagger.client.api.TasksApi (the generated Nutanix Prism v2 REST client, which no
 * registry serves): the task requests of the Prism v2 API (/tasks).
 */
package io.swagger.client.api;

import java.util.LinkedHashMap;
import java.util.Map;

import io.swagger.client.model.GetDtoErgonTaskDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class TasksApi {

	private final ApiClient2 apiClient;

	public TasksApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	public GetDtoErgonTaskDTO getTask(String uuid, Boolean includeSubtasksInfo) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("include_subtasks_info", includeSubtasksInfo);
		return apiClient.invokeAPI("GET", "/tasks/" + Paths.segment(uuid), query, null, GetDtoErgonTaskDTO.class);
	}
}
