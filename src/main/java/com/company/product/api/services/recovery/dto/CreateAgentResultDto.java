/*
 * Carries the two identifiers returned when an agent session is opened. The all-arguments
 * constructor takes the session UUID first, then the operation id.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The agent session that was opened, and the operation that opens it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateAgentResultDto {

    private String sessionUuid;

    private String operationId;
}
