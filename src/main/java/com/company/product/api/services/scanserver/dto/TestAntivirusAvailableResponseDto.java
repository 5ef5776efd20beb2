/*
 * success is a primitive, so it reads false until set. reason, agentSessionUuid and requestUuid
 * are Strings that may stay null.
 */
package com.company.product.api.services.scanserver.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether the antivirus of a machine can be used, and why not when it can't.
 */
@Data
@Accessors(chain = true)
public class TestAntivirusAvailableResponseDto {

    private boolean success;

    private String reason;

    private String agentSessionUuid;

    private String requestUuid;
}
