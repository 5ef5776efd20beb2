/*
 * Carries the inputs of a bandwidth allocation call; Lombok generates getters and chained setters
 * that return this object.
 */
package com.company.product.services.bandwidth.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class AllocateRequest {
    private String targetVid;
    private String requestUuid;
    private RequestPriority priority;
    private RequestWeight weight;
}
