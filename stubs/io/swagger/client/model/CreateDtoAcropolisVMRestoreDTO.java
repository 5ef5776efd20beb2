/*
 * Stand-in for io.swagger.client.model.CreateDtoAcropolisVMRestoreDTO (the generated Nutanix Prism
 * v2 REST client, which no registry serves): the restore of a virtual machine from a snapshot.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of the
 * API.
 */
package io.swagger.client.model;

public class CreateDtoAcropolisVMRestoreDTO {

	private String uuid;
	private String snapshotUuid;
	private Boolean restoreNetworkConfiguration;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setSnapshotUuid(String snapshotUuid) {
		this.snapshotUuid = snapshotUuid;
	}

	public void setRestoreNetworkConfiguration(Boolean restoreNetworkConfiguration) {
		this.restoreNetworkConfiguration = restoreNetworkConfiguration;
	}

	@Override
	public String toString() {
		return "CreateDtoAcropolisVMRestoreDTO{"
				+ "uuid=" + uuid
				+ ", snapshotUuid=" + snapshotUuid
				+ ", restoreNetworkConfiguration=" + restoreNetworkConfiguration
				+ "}";
	}
}
