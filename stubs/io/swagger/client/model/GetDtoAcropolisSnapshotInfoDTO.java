/*
 * Stand-in for io.swagger.client.model.GetDtoAcropolisSnapshotInfoDTO (the generated Nutanix Prism
 * v2 REST client, which no registry serves): a snapshot of a virtual machine, with the
 * configuration it saved. Fields carry the JSON names in camel case; ApiClient2 maps them to the
 * snake_case names of the API.
 */
package io.swagger.client.model;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode, so Gson
 * reflection alone fills its fields.
 */
public class GetDtoAcropolisSnapshotInfoDTO {

	private String uuid;
	private String snapshotName;
	private Long createdTime;
	private GetDtoUhuraVmConfigDTO vmCreateSpec;

	public String getUuid() {
		return uuid;
	}

	public String getSnapshotName() {
		return snapshotName;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public GetDtoUhuraVmConfigDTO getVmCreateSpec() {
		return vmCreateSpec;
	}

	@Override
	public String toString() {
		return "GetDtoAcropolisSnapshotInfoDTO{"
				+ "uuid=" + uuid
				+ ", snapshotName=" + snapshotName
				+ ", createdTime=" + createdTime
				+ ", vmCreateSpec=" + vmCreateSpec
				+ "}";
	}
}
