/*
 * Builds the bmr19 job event from a user name only. It sets no related vids and fills just the
 * title and the description.
 */
package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;

/**
 * Bare metal recovery event bmr19: the recovery was stopped by the given user.
 */
@EventObject(
        uuid = "2C00E7E75B2840C69D9D8BAE84C1D1F9",
        id = "bmr19",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrEventError19 extends AbstractJobEvent {

    public BmrEventError19(String user) {
        // The title key takes no arguments, so the same title is shown whoever stopped the
        // recovery.
        setL7Title("notification.bmr19.title");
        // user is the single description argument and is passed unguarded.
        setL7Description("notification.bmr19.text", user);
    }
}
