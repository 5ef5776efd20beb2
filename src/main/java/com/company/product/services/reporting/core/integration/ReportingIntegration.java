/*
 * One implementation per hypervisor type supplies report data: storage details, coverage sections,
 * failed machines and item icons. The default methods answer false, so a type supports bandwidth
 * limits, transport modes or template detection only by overriding them.
 */
package com.company.product.services.reporting.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobObjectInfoDto;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * What the reports need from one hypervisor type: its target storages, its protection coverage,
 * its failed machines and the icons and options of its items.
 */
public interface ReportingIntegration {

    /**
     * Turns the summary storage info into the report's storage entry; such entries are later
     * compared by uuid alone.
     */
    ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) throws ReportingServiceException;

    /**
     * Returns this type's coverage sections for the given output type; each section carries its
     * own weight for ordering.
     */
    List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType)
            throws ReportingServiceException;

    /**
     * Adds a machine whose protection failed to the response of its hypervisor type.
     */
    void collectFailedProtectedMachine(Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map, String vid,
                                       String jobName, String error, DateTime started, boolean escapeHtml);

    /**
     * Looks the icon up by the item's vid.
     */
    String getIconNameFor(String vid);

    default boolean isBandwidthLimitSupported() {
        return false;
    }

    default boolean isTransportModeSupported(ApiConstants.JOB_TYPE jobType, JobObjectInfoDto jobObjectInfoDto) throws ReportingServiceException {
        return false;
    }

    default boolean isSourceVmTemplate(JobObjectInfoDto jobObjectInfoDto) {
        return false;
    }
}
