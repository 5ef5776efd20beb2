/*
 * Stand-in for io.swagger.client.model.GetDtoErgonTaskDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * an asynchronous task of Prism and how far it is.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode, so Gson
 * reflection alone fills progressStatus, metaResponse and entityList.
 */
public class GetDtoErgonTaskDTO {

	public enum ProgressStatusEnum {
		@SerializedName(value = "Queued", alternate = {"QUEUED", "queued"})
		QUEUED,
		@SerializedName(value = "Running", alternate = {"RUNNING", "running"})
		RUNNING,
		@SerializedName(value = "Succeeded", alternate = {"SUCCEEDED", "succeeded"})
		SUCCEEDED,
		@SerializedName(value = "Failed", alternate = {"FAILED", "failed"})
		FAILED,
		@SerializedName(value = "Aborted", alternate = {"ABORTED", "aborted"})
		ABORTED,
		@SerializedName(value = "Suspended", alternate = {"SUSPENDED", "suspended"})
		SUSPENDED,
		@SerializedName(value = "Skipped", alternate = {"SKIPPED", "skipped"})
		SKIPPED,
		@SerializedName(value = "None", alternate = {"NONE", "none"})
		NONE
	}

	private ProgressStatusEnum progressStatus;
	private GetDtoErgonMetaResponseDTO metaResponse;
	private List<GetDtoErgonEntityIdDTO> entityList;

	public ProgressStatusEnum getProgressStatus() {
		return progressStatus;
	}

	public GetDtoErgonMetaResponseDTO getMetaResponse() {
		return metaResponse;
	}

	public List<GetDtoErgonEntityIdDTO> getEntityList() {
		return entityList;
	}

	@Override
	public String toString() {
		return "GetDtoErgonTaskDTO{"
				+ "progressStatus=" + progressStatus
				+ ", metaResponse=" + metaResponse
				+ ", entityList=" + entityList
				+ "}";
	}
}
