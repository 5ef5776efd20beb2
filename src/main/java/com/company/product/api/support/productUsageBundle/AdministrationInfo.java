/*
 * Administrative usage counters for the product usage bundle, each boxed so that an unset counter
 * stays null rather than reading as 0.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AdministrationInfo {

    private Integer noOfAutoUpdateRuns;

    private Integer noOfLiveChatSessions;

    private Integer noOfJobsScheduledAfterAnother;

    private Integer noOfSelfBackupRuns;

    private Integer noOfPolicyBasedJobs;

    private Integer noOfPhysicalAgentNodes;

    private Integer noOfVmAgentNodes;

    private Integer noOfJobsCreatedFromCalendarView;

    /**
     * This and noOfApisCalledByUser are Long rather than Integer, so they can go past
     * Integer.MAX_VALUE.
     */
    private Long noOfGlobalSearchRuns;

    private Integer noOfAdUsersLoggedIn;

    private Integer noOfEnabledAdUsersLoggedIn;

    private Integer noOfEnabled2FaUsers;

    private Long noOfApisCalledByUser;

    private Integer noOfLocalUsersCreated;

    private Integer noOfCustomRolesCreated;

    private Integer noOfBrandConfigurationsUpdated;
}
