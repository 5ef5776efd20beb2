/*
 * Carries one tenant event with its kind, severity, source, dismiss state, times, user, text,
 * parameters and owning tenant.
 */
package com.company.product.api.services.msptenantdata.tenantevent.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.dto.EventUserInfoDto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An event of a tenant, as its MSP collects and lists it.
 */
@Data
@Accessors(chain = true)
public class TenantEventDto {

    /**
     * Id of the stored tenant event; -1 for an event of the master tenant.
     */
    private Long id;

    private Long eventId;

    private String eventName;

    private ApiConstants.EVENT_TYPE eventType;

    private ApiConstants.EVENT_SEVERITY severity;

    private ApiConstants.EVENT_SOURCE source;

    /**
     * Primitive booleans here default to false when unset.
     */
    private boolean dismissible;

    private boolean dismissed;

    private DateTime added;

    private DateTime updated;

    private Long initiatedById;

    private EventUserInfoDto userInfo;

    private String title;

    private String description;

    private Long lParam;

    private Long rParam;

    private Long tenantId;

    private String tenantName;

    private String tenantUuid;

    private ApiConstants.TENANT_CONNECT_TYPE tenantConnectionType;

    private boolean disabled;

    /**
     * Boxed, unlike disabled and connected, so it alone can be null.
     */
    private Boolean inaccessible;

    private boolean connected;
}
