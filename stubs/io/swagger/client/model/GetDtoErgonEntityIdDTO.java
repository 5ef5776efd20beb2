/*
 * Stand-in for io.swagger.client.model.GetDtoErgonEntityIdDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * an entity a task works on.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

/**
 * Unlike the generated model, this stub has a getter only, without setter, equals or hashCode.
 */
public class GetDtoErgonEntityIdDTO {

	private String entityId;

	public String getEntityId() {
		return entityId;
	}

	@Override
	public String toString() {
		return "GetDtoErgonEntityIdDTO{"
				+ "entityId=" + entityId
				+ "}";
	}
}
