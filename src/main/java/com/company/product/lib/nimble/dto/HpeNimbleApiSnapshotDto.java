package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A volume snapshot (/v1/snapshots); an online snapshot has its own serial number and iSCSI
 * target name.
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class HpeNimbleApiSnapshotDto {

    private String id;

    private String name;

    @JsonProperty("vol_id")
    private String volId;

    private String description;

    private Boolean online;

    private Boolean writable;

    @JsonProperty("serial_number")
    private String serialNumber;

    @JsonProperty("target_name")
    private String targetName;
}
