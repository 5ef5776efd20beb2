/*
 * Extends a calendar event with the tenant it belongs to, settable through a chained setter that
 * returns the event.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.call;

import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class TenantCalendarEvent extends CalendarEvent {

    @Setter
    @Getter
    private Tenant tenant;
}
