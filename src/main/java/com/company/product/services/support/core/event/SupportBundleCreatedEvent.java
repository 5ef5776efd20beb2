/*
 * Persistent info-severity event whose localized text names the made bundle and its size.
 */
package com.company.product.services.support.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

/**
 * Raised when a support bundle was made.
 */
@EventObject(uuid = "97EFE1D48EA839B4F5AC64B21F4717D5", id = "support.bundle.created", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class SupportBundleCreatedEvent extends AbstractEvent {

    public SupportBundleCreatedEvent(String name, Long size) {
        setL7Title("event.support.bundle.created.title");
        // A null size reaches the text as null instead of being passed to prettyBytes.
        setL7Description("event.support.bundle.created.text", name, size == null ? null : RenderingUtils.prettyBytes(size));
    }
}
