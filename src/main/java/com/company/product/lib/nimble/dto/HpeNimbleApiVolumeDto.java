package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A volume (/v1/volumes): the list gives id and name only, the detail also its serial number,
 * snapshot count, iSCSI target name and size (MiB).
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class HpeNimbleApiVolumeDto {

    private String id;

    private String name;

    @JsonProperty("serial_number")
    private String serialNumber;

    @JsonProperty("num_snaps")
    private Integer snapShotCount;

    @JsonProperty("target_name")
    private String targetName;

    private Long size;

    private Boolean online;
}
