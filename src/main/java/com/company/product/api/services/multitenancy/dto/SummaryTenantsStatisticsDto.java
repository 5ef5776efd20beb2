/*
 * Returned by getSummaryTenantsStatistic. The three totals are primitive ints that read 0 until
 * set. Each of the four kinds shares one InstancesAndIssuesDto shape and stays null until it is
 * filled.
 */
package com.company.product.api.services.multitenancy.dto;

import com.company.product.api.services.overview.dto.InstancesAndIssuesDto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Summary of all tenants: their count, issues and running activities, and the instances and
 * issues of jobs, transporters, repositories and inventory.
 */
@Data
@Accessors(chain = true)
public class SummaryTenantsStatisticsDto {

    private int totalIssues;

    private int totalTenants;

    private int totalActivities;

    private InstancesAndIssuesDto job;

    private InstancesAndIssuesDto transporter;

    private InstancesAndIssuesDto repository;

    private InstancesAndIssuesDto inventory;
}
