/*
 * Stand-in for io.swagger.client.api.VmsApi (the generated Nutanix Prism v2 REST client, which no
 * registry serves): the virtual machine requests of the Prism v2 API (/vms).
 */
package io.swagger.client.api;

import java.util.LinkedHashMap;
import java.util.Map;

import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoAcropolisVMRestoreDTO;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;

public class VmsApi {

	private final ApiClient2 apiClient;

	public VmsApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	public GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt getVMs(String filter, Integer offset, Integer length,
			String sortOrder, String sortAttribute, Boolean includeVmDiskConfig, Boolean includeVmNicConfig) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("filter", filter);
		query.put("offset", offset);
		query.put("length", length);
		query.put("sort_order", sortOrder);
		query.put("sort_attribute", sortAttribute);
		query.put("include_vm_disk_config", includeVmDiskConfig);
		query.put("include_vm_nic_config", includeVmNicConfig);
		return apiClient.invokeAPI("GET", "/vms/", query, null, GetBaseEntityCollectionltgetDtoUhuraVmConfigDTOgt.class);
	}

	public GetDtoUhuraVmConfigDTO getVM(String uuid, Boolean includeVmDiskConfig, Boolean includeVmNicConfig) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("include_vm_disk_config", includeVmDiskConfig);
		query.put("include_vm_nic_config", includeVmNicConfig);
		return apiClient.invokeAPI("GET", "/vms/" + Paths.segment(uuid), query, null, GetDtoUhuraVmConfigDTO.class);
	}

	public CreateDtoAcropolisReturnValueDTOTaskIdDTO createVM(CreateDtoUhuraVmConfigDTO body) throws ApiException {
		return apiClient.invokeAPI("POST", "/vms/", null, body, CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
	}

	public DeleteDtoAcropolisReturnValueDTOTaskIdDTO deleteVM(String uuid, Boolean deleteSnapshots, Long logicalTimestamp) throws ApiException {
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("delete_snapshots", deleteSnapshots);
		query.put("logical_timestamp", logicalTimestamp);
		return apiClient.invokeAPI("DELETE", "/vms/" + Paths.segment(uuid), query, null, DeleteDtoAcropolisReturnValueDTOTaskIdDTO.class);
	}

	public CreateDtoAcropolisReturnValueDTOTaskIdDTO restoreVM(String uuid, CreateDtoAcropolisVMRestoreDTO body) throws ApiException {
		return apiClient.invokeAPI("POST", "/vms/" + Paths.segment(uuid) + "/restore", null, body,
				CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
	}

	public CreateDtoAcropolisReturnValueDTOTaskIdDTO setPowerState(String uuid, CreateDtoUhuraVMPowerStateDTO body) throws ApiException {
		return apiClient.invokeAPI("POST", "/vms/" + Paths.segment(uuid) + "/set_power_state", null, body,
				CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
	}
}
