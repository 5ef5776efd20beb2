/*
 * Holds the recovery session settings for the recovery activity: hypervisor and target type,
 * target and save point ids, scan flags, application type and proxy. Lombok supplies the getters,
 * a toString of all fields, and chaining setters.
 */
package com.company.product.services.flr.core.events.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The recovery session that a recovery ran in, as the recovery activity keeps it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SessionRequestDto {

    private CommonConstants.HvType hvType;
    private ResourceConstants.TYPE targetType;
    /**
     * Boxed ids and flags stay null when unset, so readers can't assume zero or false.
     */
    private Long targetId;
    private Long savePointId;
    private Boolean olrSupport;
    private Boolean appScan;
    private FlrConstants.APP_TYPE appType;
    private String proxyTransporterVid;
}
