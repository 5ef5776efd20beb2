package com.company.product.services.reporting.core.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Setters return this (chain = true), so a report is built in one chained expression.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportJobInfoDto {

    private long id;

    private String uuid;

    private String jobName;

    private HeaderInfoDto headerInfo;

    // main properties
    private Map<Object, Object> mainProps;

    // vm properties
    private List<ReportVmInfoDto> vmProps;

    /**
     * Same element type as vmProps, kept separately for templates.
     */
    private List<ReportVmInfoDto> vmTemplateProps;

    // Action properties
    private List<ReportSiteRecoveryActionInfo> actionProps;

    // processed VMs
    private String processedVms;

    // processed VM Templates
    private String processedVmTemplates;

    // storages list
    private List<ReportStorageInfoDto> storages;

    // events list
    private List<EventDto> events;

    // job type
    private ApiConstants.JOB_TYPE jobType;

    // vm properties
    private Map<Object, Object> vmInfoProps;

    // vm template properties
    private Map<Object, Object> vmTemplateInfoProps;
}
