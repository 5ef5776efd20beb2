/*
 * Stand-in for io.swagger.client.model.GetDtoErgonMetaResponseDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * the outcome of a task: its error code and details.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode.
 */
public class GetDtoErgonMetaResponseDTO {

	private Integer errorCode;
	private String errorDetail;

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getErrorDetail() {
		return errorDetail;
	}

	@Override
	public String toString() {
		return "GetDtoErgonMetaResponseDTO{"
				+ "errorCode=" + errorCode
				+ ", errorDetail=" + errorDetail
				+ "}";
	}
}
