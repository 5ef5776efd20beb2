/*
 * Maps one volume record. snapshotCount is an Integer, so a count the cluster does not report
 * stays null rather than zero, and svm keeps only its name and uuid.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A volume (/api/storage/volumes): its state ("online", "offline", ...) and, where the cluster
 * reports it, its snapshot count.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppVolumeDto extends NetAppDto {

    private String state;

    @JsonProperty("snapshot_count")
    private Integer snapshotCount;

    private NetAppDto svm;
}
