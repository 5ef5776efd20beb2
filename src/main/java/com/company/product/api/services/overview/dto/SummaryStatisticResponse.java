/*
 * Returned by getSummaryStatistic. Each of the four InstancesAndIssuesDto fields pairs one kind's
 * instance count with its issue count.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Summary of the overview: total issues, running activities, and the instances and issues of jobs, transporters, repositories and monitoring.
 */
@Data
@Accessors(chain = true)
public class SummaryStatisticResponse {

    /**
     * totalIssues is a field of its own; nothing here sums it from the four nested issue counts.
     */
    private long totalIssues;

    private InstancesAndIssuesDto job;

    private InstancesAndIssuesDto transporter;

    private InstancesAndIssuesDto repository;

    private InstancesAndIssuesDto monitoring;

    private int activitiesCount;
}
