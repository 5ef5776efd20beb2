/*
 * Carries one int, the combined expires-and-grace-period day count, as an immutable event value.
 * Lombok generates the getter, equals/hashCode and toString from that single field, so two events
 * carrying the same count compare equal.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@EventObject(uuid = "0F52F38D9B894FB9878BC2E676C38F09", id = "licensing.expires.and.grace.period.days.changed", isTransient = true, isSilent = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class LicenseExpiresAndGracePeriodDaysChangedEvent implements BasicEvent {

    private final int expiresAndGracePeriodDays;

    public LicenseExpiresAndGracePeriodDaysChangedEvent(final int expiresAndGracePeriodDays) {
        this.expiresAndGracePeriodDays = expiresAndGracePeriodDays;
    }

}
