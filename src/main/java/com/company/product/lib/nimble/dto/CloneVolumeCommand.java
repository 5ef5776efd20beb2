package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Makes a new volume of the given name as a clone of a snapshot; online brings it up at once.
 */
@Getter
@Setter
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CloneVolumeCommand {

    private String name;

    @JsonProperty("base_snap_id")
    private String baseSnapId;

    private Boolean online;

    /**
     * Always set: the array makes the volume as a clone of the base snapshot.
     */
    private final Boolean clone = Boolean.TRUE;
}
