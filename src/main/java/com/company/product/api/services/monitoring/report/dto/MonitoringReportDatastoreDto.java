/*
 * Carries one datastore row of a monitoring report; Lombok generates getters and chained setters
 * that return the object, so a row can be filled in one expression.
 */
package com.company.product.api.services.monitoring.report.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Capacity of a datastore in a report, in bytes and as text.
 */
@Data
@Accessors(chain = true)
public class MonitoringReportDatastoreDto {

    private String reportVid;

    private String datastoreName;

    private Long capacity;

    private Long freeSpace;

    private Long usedSpace;

    /**
     * Nothing here derives this share or usedSpace from capacity and freeSpace, so whoever fills
     * the row must keep them consistent.
     */
    private Double percentUsedSpace;

    private Integer countVms;

    private String capacityPrettyBytes;

    private String freeSpacePrettyBytes;

    private String usedSpacePrettyBytes;
}
