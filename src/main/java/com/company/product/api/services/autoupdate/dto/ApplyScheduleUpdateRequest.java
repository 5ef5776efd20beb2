/*
 * start and timezone are both plain strings, so whoever reads the request must parse them
 * together; notifyUsers may be null.
 */
package com.company.product.api.services.autoupdate.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * When a scheduled update starts ("yyyy-MM-dd HH:mm" in the given time zone) and whether users
 * are told.
 */
@Data
@Accessors(chain = true)
public class ApplyScheduleUpdateRequest {

    private String start;
    private String timezone;
    private Boolean notifyUsers;
}
