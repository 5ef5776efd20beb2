/*
 * Stand-in for io.swagger.client.model.CreateDtoAcropolisSnapshotCreateDTO (the generated Nutanix
 * Prism v2 REST client, which no registry serves): snapshots to take. Fields carry the JSON names
 * in camel case; ApiClient2 maps them to the snake_case names of the API.
 */
package io.swagger.client.model;

import java.util.List;

public class CreateDtoAcropolisSnapshotCreateDTO {

	private List<CreateDtoAcropolisSnapshotSpecDTO> snapshotSpecs;

	public void setSnapshotSpecs(List<CreateDtoAcropolisSnapshotSpecDTO> snapshotSpecs) {
		this.snapshotSpecs = snapshotSpecs;
	}

	@Override
	public String toString() {
		return "CreateDtoAcropolisSnapshotCreateDTO{"
				+ "snapshotSpecs=" + snapshotSpecs
				+ "}";
	}
}
