/*
 * Carries one agenda entry with its time span, running flag and owning tenant.
 */
package com.company.product.api.services.msptenantdata.tenantagenda.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An agenda entry of a tenant: a running activity or a calendar event.
 */
@Data
@Accessors(chain = true)
public class TenantAgendaDto {

    /**
     * Primitive long, so it reads 0 when never set.
     */
    private long id;

    private String title;

    private DateTime startDate;

    private DateTime endDate;

    /**
     * Boxed Boolean, so null is possible beside true and false.
     */
    private Boolean hasActualEndDate;

    private Boolean running;

    private Long tenantId;

    private String tenantName;

    private String tenantUuid;
}
