/*
 * Describes one step of a site recovery plan: its TYPE, whether it is enabled, its position,
 * whether it runs in testing or production, whether it waits for completion, and whether an error
 * stops or continues. The settings of each kind of step sit in the details field named for that
 * kind. Other fields may stay null.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A step of a site recovery job with the details of its kind.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryActionDto {

    private Long id;
    /**
     * A check condition step names its jump target by this uuid, through
     * actionIfTrueTargetActionUuid or actionIfFalseTargetActionUuid.
     */
    private String uuid;
    private TYPE type;
    private Boolean enabled;
    private ACTION_MODE actionMode;
    private WAITING_BEHAVIOR waitingBehavior;
    private ERROR_HANDLING_MODE errorHandlingMode;
    /**
     * position is a boxed Integer and may be null when unset.
     */
    private Integer position;
    private JobOptionsDto options;
    private Boolean keepPhysicalItems;
    /**
     * removed is primitive, so it reads false unless set.
     */
    private boolean removed;
    private SiteRecoveryFailoverActionDetailsDto siteRecoveryFailoverActionDetails;
    private SiteRecoveryFailbackActionDetailsDto siteRecoveryFailbackActionDetails;
    private SiteRecoveryStartStopVmActionDetailsDto siteRecoveryStartStopVmActionDetails;
    private SiteRecoveryRunStopJobActionDetailsDto siteRecoveryRunStopJobActionDetails;
    private SiteRecoverySendEmailActionDetailsDto siteRecoverySendEmailActionDetails;
    private SiteRecoveryAttachDetachRepoActionDetailsDto siteRecoveryAttachDetachRepoActionDetails;
    private SiteRecoveryWaitActionDetailsDto siteRecoveryWaitActionDetails;
    private SiteRecoveryCheckConditionActionDetailsDto siteRecoveryCheckConditionActionDetails;
    private SiteRecoveryRunScriptActionDetailsDto siteRecoveryRunScriptActionDetails;

    public enum TYPE {
        VMWARE_FAILOVER,
        HYPERV_FAILOVER,
        AWS_FAILOVER,
        VMWARE_FAILBACK,
        HYPERV_FAILBACK,
        AWS_FAILBACK,
        VMWARE_START_VM,
        HYPERV_START_VM,
        AWS_START_INSTANCE,
        VMWARE_STOP_VM,
        HYPERV_STOP_VM,
        AWS_STOP_INSTANCE,
        RUN_JOB,
        STOP_JOB,
        RUN_SCRIPT,
        ATTACH_REPOSITORY,
        DETACH_REPOSITORY,
        SEND_EMAIL,
        WAIT,
        CHECK_CONDITION,
        VMWARE_REAL_TIME_FAILOVER
    }

    public enum ACTION_MODE {
        TESTING_AND_PRODUCTION,
        TESTING,
        PRODUCTION
    }

    /**
     * Chooses whether the step runs to completion or starts at once.
     */
    public enum WAITING_BEHAVIOR {
        WAIT_FOR_COMPLETION,
        START_IMMEDIATELY
    }

    public enum ERROR_HANDLING_MODE {
        STOP,
        CONTINUE
    }
}
