/*
 * Records how one step of a site recovery run went: its position, type, state, progress, start and
 * end times, and the run of each of its items. JobInfoDto keeps lists of these for the current and
 * the last run.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * How a step of a site recovery run went, with its items.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryActionExecutionInfo {

    private String actionUuid;
    private Integer actionPosition;
    private SiteRecoveryActionDto.TYPE actionType;
    private STATE state;
    private Integer progress;
    private DateTime started;
    private DateTime finished;
    /**
     * Holds the per-item results as SiteRecoveryActionItemExecutionInfo values.
     */
    private List<SiteRecoveryActionItemExecutionInfo> actionItemExecutions;

    /**
     * It has the same constants as the item-level STATE, but it is a separate enum type.
     */
    public enum STATE {
        WAITING,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED,
        SKIPPED
    }
}
