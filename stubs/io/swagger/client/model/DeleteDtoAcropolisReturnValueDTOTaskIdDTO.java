/*
 * Stand-in for io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO (the generated
 * Nutanix Prism v2 REST client, which no registry serves): the answer to a delete request that
 * started a task. Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case
 * names of the API.
 */
package io.swagger.client.model;

public class DeleteDtoAcropolisReturnValueDTOTaskIdDTO {

	private String taskUuid;

	public String getTaskUuid() {
		return taskUuid;
	}

	@Override
	public String toString() {
		return "DeleteDtoAcropolisReturnValueDTOTaskIdDTO{"
				+ "taskUuid=" + taskUuid
				+ "}";
	}
}
