/*
 * Carries only a number of days to expiry as a light event that implements the basic event
 * interface directly, with no title or description.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Carries the new number of days until the license expires, for the pages that show it.
 */
@Getter
@EqualsAndHashCode
@ToString
@EventObject(uuid = "DFDE378891B973C07217E5771F075F8A", id = "licensing.expires.days.changed", isTransient = true, isSilent = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class LicenseExpiresDaysChangedEvent implements BasicEvent {

    // Lombok makes getExpiresDays and bases equals, hashCode and toString on this value alone, so
    // two events with the same days are equal.
    private final int expiresDays;

    public LicenseExpiresDaysChangedEvent(final int expiresDays) {
        this.expiresDays = expiresDays;
    }
}
