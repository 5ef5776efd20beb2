/*
 * Carries a stoppable request to run the ICT on one site recovery action for a reason, either sync
 * or async. Unlike RunIctOnJobRequest it has no isStopped helper, so callers must read the stop
 * listener themselves.
 */
package com.company.product.services.ict.call;

import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.ict.IctService;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Runs the ICT on one action of a site recovery job.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RunIctOnSiteRecoveryActionRequest extends AbstractStoppableRequest {

    private SiteRecoveryAction action;
    private IctService.REASON reason;
    private boolean async;

    public RunIctOnSiteRecoveryActionRequest(SiteRecoveryAction action, IctService.REASON reason, boolean async) {
        this.action = action;
        this.reason = reason;
        this.async = async;
    }
}
