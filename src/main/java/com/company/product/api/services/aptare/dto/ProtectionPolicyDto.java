/*
 * Lombok data class with chained setters; templateId ties the policy to a PolicyTemplateDto.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A job as a protection policy.
 */
@Data
@Accessors(chain = true)
public class ProtectionPolicyDto {

    private String policyId;
    private String name;
    /**
     * Boxed Boolean and Long, so both may be null when unset.
     */
    private Boolean isEnabled;
    private Long enabledSince;
    private String templateId;
}
