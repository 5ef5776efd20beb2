/*
 * Request that MonitoringService.saveMonitoring routes by hvType. As an AsyncSupportedRequest, its
 * async flag decides whether the save runs in a queued task, and its success and failure callbacks
 * report that task's outcome.
 */
package com.company.product.services.monitoring.metric.core.call;

import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What is monitored for one hypervisor type.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SaveMonitoringRequest extends AsyncSupportedRequest {

    /**
     * The containers (hosts, clusters, folders) whose items are monitored.
     */
    private MonitoringContainerDto[] containers;

    /**
     * The vids of items monitored one by one.
     */
    private String[] objects;

    private PolicyRuleGroupDto policyRuleGroup;

    private String[] excludedVid;

    /**
     * Chooses the integration that saves the request; it is checked before any task is queued.
     */
    private CommonConstants.HvType hvType;
}
