/*
 * Answers a connection test; ok is a primitive that reads false unless set, reason is text, and
 * productVersion is text.
 */
package com.company.product.api.services.externaldatabase.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether a database could be reached, why not, and its version.
 */
@Data
@Accessors(chain = true)
public class TestConnectionResultDto {

    private boolean ok;
    private String reason;
    private String productVersion;
}
