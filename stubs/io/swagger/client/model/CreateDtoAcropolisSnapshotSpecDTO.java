/*
 * Stand-in for io.swagger.client.model.CreateDtoAcropolisSnapshotSpecDTO (the generated Nutanix
 * Prism v2 REST client, which no registry serves): one snapshot to take: its id and the virtual
 * machine. Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names
 * of the API.
 */
package io.swagger.client.model;

public class CreateDtoAcropolisSnapshotSpecDTO {

	private String uuid;
	private String vmUuid;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setVmUuid(String vmUuid) {
		this.vmUuid = vmUuid;
	}

	@Override
	public String toString() {
		return "CreateDtoAcropolisSnapshotSpecDTO{"
				+ "uuid=" + uuid
				+ ", vmUuid=" + vmUuid
				+ "}";
	}
}
