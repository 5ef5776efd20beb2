/*
 * Carries every option of one bundle request; the flags are wrappers, so an omitted option stays
 * distinguishable from false.
 */
package com.company.product.api.services.support.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Asks for a support bundle: where it goes, what it collects and for which time range.
 */
@Data
@Accessors(chain = true)
public class CreateSupportBundleCommand {

    /**
     * Where the finished bundle goes; this set has FILE, which SupportBundleDto.TARGET lacks, and
     * lacks CALL_HOME_SCHEDULED, so the two enums do not map one to one.
     */
    public enum TARGET {
        NONE,
        FILE,
        EMAIL,
        AUTO
    }

    private TARGET target;

    /**
     * Recipient when the target is EMAIL.
     */
    private String toEmail;

    private String backEmail;

    private String description;

    private String apiClientInfo;

    private Boolean includeAllTenantLogs;

    private Boolean includeMainDatabase;

    private Boolean includeAllTenantDatabases;

    private Boolean includeRepositoryMetadata;

    /**
     * Name of the collect option; ALL collects the logs of every date.
     */
    private String collectSupportOption;

    /**
     * Time zone id of the dates; the server's when not given.
     */
    private String timezone;

    private DateTime startDate;

    private DateTime endDate;

    private Boolean fromUI;

    /**
     * Offset of the client's time zone to UTC, in milliseconds, for the name of a downloaded
     * bundle.
     */
    private Integer clientTimeOffsetToUtc;
}
