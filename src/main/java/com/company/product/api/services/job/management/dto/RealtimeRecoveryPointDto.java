/*
 * Holds one recovery point of a replica journal. Lombok generates getters, setters, equals,
 * hashCode and toString, and the chained setters return this, so a point can be built in one
 * expression.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A point of a realtime replication journal that a replica can be recovered to.
 */
@Data
@Accessors(chain = true)
public class RealtimeRecoveryPointDto {

    private Long time;
    private String name;
    private Integer journalExtentId;
    private Boolean appAware;
    private String selectedTimeRange;
    private String durationConfig;
    private String description;
}
