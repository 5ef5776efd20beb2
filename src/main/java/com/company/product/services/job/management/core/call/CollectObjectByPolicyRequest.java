/*
 * A mutable request bean with Lombok's chained setters. Every field starts unset: the hypervisor,
 * job and action types are null, and both flags are false. A request is therefore neither an
 * inventory change tracking run nor a monitoring run unless the caller sets the flags.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Collects the inventory objects that a policy rule group selects, for a job type or a site
 * recovery action type of one hypervisor, or for monitoring. runOnIct marks a run from the
 * inventory change tracking, which also takes inaccessible objects.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CollectObjectByPolicyRequest {
    private PolicyRuleGroup policyRuleGroup;
    private CommonConstants.HvType hvType;
    private Job.TYPE jobType;
    private SiteRecoveryAction.TYPE actionType;
    private boolean runOnIct;
    private boolean monitoring;
}
