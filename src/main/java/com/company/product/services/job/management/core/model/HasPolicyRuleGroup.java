/*
 * Lets code read the policy rule group of any holder through one type.
 */
package com.company.product.services.job.management.core.model;

/**
 * Selects its source objects by policy rules too; the group is null when no policy is set.
 */
public interface HasPolicyRuleGroup {

    PolicyRuleGroup getPolicyRuleGroup();
}
