/*
 * Storage entry for reports, built with chained setters and compared by uuid alone.
 */
package com.company.product.services.reporting.core.dto;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A target storage of the jobs in a report. Two entries for the same storage are equal, so a
 * storage is listed once.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "uuid")
@Accessors(chain = true)
public class ReportStorageInfoDto {

    /**
     * A storage with nothing known of it.
     */
    public static final ReportStorageInfoDto EMPTY = new ReportStorageInfoDto();

    /**
     * The only field that equals and hashCode use: entries with the same uuid are equal whatever
     * their names. EMPTY, whose uuid is null, equals any other entry with a null uuid.
     */
    private String uuid;
    private String name;
    private String storageType;
    /**
     * The caption of the column the storage's name is shown in, when the storage kind has one.
     */
    private String storageTypeName;
    private String icon;
    private Integer iconPos;
    private Map<Object, Object> properties;
}
