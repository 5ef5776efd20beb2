/*
 * Reports a connection test: isSuccess is true exactly when errorText is null, so a response
 * carrying only a warning still counts as a success.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The result of a connection test: an error text marks a failure; a warning title and text mark
 * a connection that works but that the user must confirm.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ValidateVcloudConnectionResponse {

    private String errorText;

    private String warningTitle;

    private String warningText;

    /**
     * Leaves all three fields null, which isSuccess reads as success.
     */
    public ValidateVcloudConnectionResponse() {
    }

    public ValidateVcloudConnectionResponse(String errorText) {
        this.errorText = errorText;
    }

    public boolean isSuccess() {
        return errorText == null;
    }
}
