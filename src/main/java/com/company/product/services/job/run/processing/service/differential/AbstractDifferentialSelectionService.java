/*
 * Gives the differential selection services shared helpers. There is a check of the error history
 * of earlier plugin calls, an event description lookup by activity and hypervisor type, and two
 * ways to raise job execution events at error or warning level. Each subclass decides the mode
 * itself in getDifferentialMode.
 */
package com.company.product.services.job.run.processing.service.differential;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for choosing how a job object's data copy tracks changed data, one per hypervisor type:
 * from the requested mode, what is licensed, what the source VM supports and how earlier attempts
 * failed.
 */
public abstract class AbstractDifferentialSelectionService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Provided for subclasses; nothing in this class reads it.
     */
    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    public abstract GetDifferentialModeResponse getDifferentialMode(AbstractGetDifferentialModeRequest request);

    /**
     * Whether the latest failed plugin call failed on the hypervisor's change tracking.
     */
    protected boolean isCbtErrorOnLastCall(List<ExtendedCallResult.REASON> errorHistory) {
        // Only the last entry counts: [HYPERVISOR_DIFFERENTIAL_ERROR, other] gives false, while
        // [other, HYPERVISOR_DIFFERENTIAL_ERROR] gives true. A null or empty history gives false.
        return errorHistory != null && !errorHistory.isEmpty()
                && ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR == errorHistory.get(errorHistory.size() - 1);
    }

    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
        return eventRenderingService.describe(activity, hvType);
    }

    /**
     * Raised as an error alarm under the job execution source. The bound requires the event to be
     * both a BasicEvent and JobAware.
     */
    protected <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Same as alarm, but at warning level.
     */
    protected <T extends BasicEvent & JobAware> void notification(T event) {
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
    }
}
