/*
 * Maps one node record. version arrives as a nested object and is read into Version, whose parts
 * are Integers so that a missing part stays null.
 */
package com.company.product.lib.netapp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A cluster node (/api/cluster/nodes) with its model and ONTAP version; version 9.6.0 has
 * generation 9 and major 6.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetAppNodeDto extends NetAppDto {

    private String model;

    private Version version;

    @Getter
    @Setter
    @ToString
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Version {

        /**
         * The complete version text as the cluster reports it, next to its parsed parts.
         */
        private String full;

        private Integer generation;

        private Integer major;

        private Integer minor;
    }
}
