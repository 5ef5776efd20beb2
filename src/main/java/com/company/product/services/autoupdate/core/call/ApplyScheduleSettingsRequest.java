/*
 * Lombok generates a getter and a chaining setter for each field, so a request can be filled in
 * one expression. start and timezone are plain strings, and their format is up to the code that
 * reads them.
 */
package com.company.product.services.autoupdate.core.call;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Sets when the product update runs (start and time zone), who scheduled it and whether the
 * users are told.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ApplyScheduleSettingsRequest extends AsyncSupportedRequest {

    private String start;
    private String timezone;
    private User initiatedUser;
    private Boolean notifyUsers;
}
