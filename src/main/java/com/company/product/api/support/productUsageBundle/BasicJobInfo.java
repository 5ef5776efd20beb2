/*
 * Retention and schedule settings of one job, each boxed so unset options stay null;
 * JobStatisticInfo and BackupCopyJobInfo hold lists of these.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BasicJobInfo {

    private Boolean maintainExactCopy;

    private Boolean keepRpsForever;

    private Integer keepNumberLastRp;

    private String jobType;

    private String hvType;

    private String retentionApproach;

    private Boolean synchronizeRps;

    private Boolean copyOneLatestOnly;

    /**
     * The four period retentions are independent Integer fields; this class does not tie them to
     * retentionApproach.
     */
    private Integer dailyRpRetention;

    private Integer weeklyRpRetention;

    private Integer monthlyRpRetention;

    private Integer yearlyRpRetention;

    private List<JobScheduleInfo> jobScheduleInfos;
}
