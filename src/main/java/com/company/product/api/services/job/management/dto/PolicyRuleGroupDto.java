/*
 * Groups PolicyRuleDto entries under one AND or OR condition. It is the type that
 * JobDto.policyRuleGroup holds and that collectObjectByPolicyRuleGroup takes.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The rules that select items for a job, and whether an item must match all of them or any.
 */
@Data
@Accessors(chain = true)
public class PolicyRuleGroupDto {

    private Long id;
    private CONDITION condition;
    private PolicyRuleDto[] policyRules;

    public enum CONDITION {
        AND,
        OR
    }
}
