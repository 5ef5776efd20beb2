/*
 * Carries a stoppable request to run the ICT across jobs for a reason, either sync or async,
 * optionally limited to some hypervisor types. The async and sync factories both go through
 * create, which copies the varargs into a new mutable list. Lombok adds chainable setters, and
 * setStopListener is overridden so that it too returns this type. isStopped lets the running work
 * check for cancellation.
 */
package com.company.product.services.ict.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractStoppableRequest;
import com.company.product.services.ict.IctService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Runs the ICT on every job that the reason affects, for the given hypervisor types or for all when none is given.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RunIctOnAllJobsRequest extends AbstractStoppableRequest {

    private IctService.REASON reason;
    private boolean async;
    /**
     * Starts empty rather than null, so callers can iterate it without a null check.
     */
    private List<CommonConstants.HvType> hvTypes = new ArrayList<>();

    public static RunIctOnAllJobsRequest async(IctService.REASON reason, CommonConstants.HvType... hvTypes) {
        return create(reason, true, hvTypes);
    }

    public static RunIctOnAllJobsRequest sync(IctService.REASON reason, CommonConstants.HvType... hvTypes) {
        return create(reason, false, hvTypes);
    }

    private static RunIctOnAllJobsRequest create(IctService.REASON reason, boolean async, CommonConstants.HvType... hvTypes) {
        RunIctOnAllJobsRequest request = new RunIctOnAllJobsRequest();
        request.reason = reason;
        request.async = async;
        // Copied into an ArrayList because Arrays.asList is fixed-size. No types gives an empty
        // list, and a null array throws NullPointerException.
        request.hvTypes = new ArrayList<>(Arrays.asList(hvTypes));
        return request;
    }

    @Override
    public RunIctOnAllJobsRequest setStopListener(StopListener stopListener) {
        super.setStopListener(stopListener);
        return this;
    }

    public boolean isStopped() {
        // Without a listener the request cannot be stopped, so this returns false.
        return getStopListener() != null && getStopListener().isStopped();
    }
}
