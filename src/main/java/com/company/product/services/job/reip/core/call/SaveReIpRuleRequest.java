/*
 * Carries the user's fields for one rule into the save call. Lombok generates accessors, equals,
 * hashCode and toString, and the chained setters return the request. The fields match the rule
 * entity's columns, without the added and updated timestamps.
 */
package com.company.product.services.job.reip.core.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Creates a re-IP rule (no valid id) or overwrites the rule with the id.
 */
@Data
@Accessors(chain = true)
public class SaveReIpRuleRequest {
    private Long id;
    private String sourceIp;
    private String sourceSubnetMask;
    private String targetIp;
    private String targetSubnetMask;
    private String defaultGateway;
    private String primaryDns;
    private String secondaryDns;
    private String dnsSuffix;
}
