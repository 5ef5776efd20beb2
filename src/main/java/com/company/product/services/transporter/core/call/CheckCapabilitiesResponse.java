/*
 * Holds two reason strings from a capability check; Lombok @Data adds accessors, equals, hashCode
 * and toString.
 */
package com.company.product.services.transporter.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CheckCapabilitiesResponse {
    private String repositoryReason;
    private String vmwareVsphereSupportReason;
}
