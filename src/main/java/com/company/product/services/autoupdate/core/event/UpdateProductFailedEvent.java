/*
 * Event reporting that the product update failed. It stores the failure reason and seconds spent
 * for its getters and passes both into the localized description.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "A8417B7731804CB7BC8E3686A80743D2", id = "autoupdate.update.product.failed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class UpdateProductFailedEvent extends AbstractEvent {

    private String failureReason;
    private int secondsSpent;

    public UpdateProductFailedEvent(String reason, int secondsSpent) {
        this.failureReason = reason;
        this.secondsSpent = secondsSpent;
        setL7Title("autoupdate.event.update.product.failed.title");
        // The message takes the formatted duration before the reason, the reverse of the
        // constructor's parameter order.
        setL7Description("autoupdate.event.update.product.failed.text", RenderingUtils.prettySeconds(secondsSpent), reason);
    }

    public String getFailureReason() {
        return failureReason;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }
}
