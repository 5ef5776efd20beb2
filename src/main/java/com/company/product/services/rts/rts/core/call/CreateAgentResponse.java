/*
 * Value holder pairing a session UUID with an operation ID; Lombok supplies an all-args
 * constructor and chaining setters.
 */
package com.company.product.services.rts.rts.core.call;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@Accessors(chain = true)
public class CreateAgentResponse {
    private String sessionUuid;
    private String operationId;
}
