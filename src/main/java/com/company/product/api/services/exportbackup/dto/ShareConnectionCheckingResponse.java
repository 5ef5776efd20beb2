/*
 * Reports the result of a share check; connected is a primitive that reads false unless set, and
 * reason is free text.
 */
package com.company.product.api.services.exportbackup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether a share could be reached, and why not.
 */
@Data
@Accessors(chain = true)
public class ShareConnectionCheckingResponse {

    private boolean connected;
    private String reason;
}
