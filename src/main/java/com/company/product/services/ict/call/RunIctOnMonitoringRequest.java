/*
 * Carries a request to check one hypervisor type's monitored objects for a reason, either sync or
 * async. It extends AbstractRequest rather than AbstractStoppableRequest, so unlike the job
 * requests it has no stop listener or isStopped.
 */
package com.company.product.services.ict.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.ict.IctService;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Checks the monitored objects of a hypervisor type against its inventory.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RunIctOnMonitoringRequest extends AbstractRequest {

    private IctService.REASON reason;
    /**
     * A single type, unlike the all-jobs request, which takes a list.
     */
    private CommonConstants.HvType hvType;
    private boolean async;

    public RunIctOnMonitoringRequest(IctService.REASON reason, CommonConstants.HvType hvType, boolean async) {
        this.reason = reason;
        this.hvType = hvType;
        this.async = async;
    }
}
