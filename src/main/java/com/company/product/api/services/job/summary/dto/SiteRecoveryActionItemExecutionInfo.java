/*
 * Records how one item in a site recovery step went: name, position, state, progress and times. A
 * list of these hangs off SiteRecoveryActionExecutionInfo.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * How an item of a site recovery step went.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryActionItemExecutionInfo {

    private String itemVid;
    private String itemName;
    private Integer position;
    private STATE state;
    private Integer progress;
    private DateTime started;
    private DateTime finished;

    /**
     * A separate type from the step's STATE, so a conversion between the two has to go by name.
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
