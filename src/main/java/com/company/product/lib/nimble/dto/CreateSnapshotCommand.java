package com.company.product.lib.nimble.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Takes a snapshot of a volume: the volume id, the snapshot name, and whether the snapshot is
 * brought online and writable (so hosts can mount it).
 */
@Getter
@Setter
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateSnapshotCommand {

    @JsonProperty("vol_id")
    private final String volId;

    private final String name;

    private String description;

    private Boolean online;

    private Boolean writable;

    public CreateSnapshotCommand(String volId, String name) {
        this.volId = volId;
        this.name = name;
    }
}
