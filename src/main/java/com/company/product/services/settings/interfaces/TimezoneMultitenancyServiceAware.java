/*
 * Gives the current tenant's time zone list as raw JSON text, together with its default zone.
 */
package com.company.product.services.settings.interfaces;

/**
 * The time zones of the tenant in whose context the current call runs.
 */
public interface TimezoneMultitenancyServiceAware {

    /**
     * The time zones offered to the pages, as a JSON text.
     */
    String getRawTimezoneList();

    String getDefaultTimezone();
}
