/*
 * Passed to saveMonitoring and returned by getMonitoring.
 */
package com.company.product.api.services.monitoring.metric.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The monitoring selection of one hypervisor type: the monitored containers and objects, the
 * excluded ones and the policy rules that pick objects.
 */
@Data
@Accessors(chain = true)
public class MonitoringDto {

    /**
     * Containers are full MonitoringContainerDto entries, while the excluded items are bare vid
     * strings; each array is null when unset.
     */
    private MonitoringContainerDto[] containers;

    /**
     * Vids of the monitored objects.
     */
    private String[] objects;

    private String[] excludedVid;

    private PolicyRuleGroupDto policyRuleGroup;

    private ApiConstants.HvType hvType;
}
