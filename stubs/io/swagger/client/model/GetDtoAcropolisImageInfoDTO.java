/*
 * Stand-in for io.swagger.client.model.GetDtoAcropolisImageInfoDTO (the generated Nutanix Prism v2
 * REST client, which no registry serves):
 * a disk image in the image service.
 * Fields carry the JSON names in camel case; ApiClient2 maps them to the snake_case names of
 * the API.
 */
package io.swagger.client.model;

/**
 * Unlike the generated model, this stub has getters only: no setters, equals or hashCode, so its
 * fields are set only by Gson reflection.
 */
public class GetDtoAcropolisImageInfoDTO {

	private String uuid;
	private String annotation;
	private String storageContainerUuid;
	private String vmDiskId;
	private Long vmDiskSize;

	public String getUuid() {
		return uuid;
	}

	public String getAnnotation() {
		return annotation;
	}

	public String getStorageContainerUuid() {
		return storageContainerUuid;
	}

	public String getVmDiskId() {
		return vmDiskId;
	}

	public Long getVmDiskSize() {
		return vmDiskSize;
	}

	@Override
	public String toString() {
		return "GetDtoAcropolisImageInfoDTO{"
				+ "uuid=" + uuid
				+ ", annotation=" + annotation
				+ ", storageContainerUuid=" + storageContainerUuid
				+ ", vmDiskId=" + vmDiskId
				+ ", vmDiskSize=" + vmDiskSize
				+ "}";
	}
}
