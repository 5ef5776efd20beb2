/*
 * Checks how AwsPolicyFilterIntegration turns policy rules and job types into query filters and
 * target classes, comparing each filter by its toString text. A power-state rule is built with the
 * fluent PolicyRule setters and passed to filterByPowerState. The job-type checks call
 * getObjectClass and createAdditionalFilter directly, giving a job type, an optional site-recovery
 * action and, for the filter, a flag.
 */
package com.company.product.hypervisors.aws.job.management.policy;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AwsPolicyFilterIntegrationTest {

    private final AwsPolicyFilterIntegration integration = new AwsPolicyFilterIntegration();

    /**
     * Builds an EC2-instance power-state rule from the given condition and state and returns the
     * filter's text, so each assertion compares one string.
     */
    private String powerFilter(PolicyRule.SEARCH_CONDITION condition, PolicyRule.POWER_STATE state) {
        return integration.filterByPowerState(new PolicyRule()
                .setType(PolicyRule.SEARCH_TYPE.AWS_EC2INSTANCE_POWER_STATE)
                .setCondition(condition)
                .setPowerState(state)).toString();
    }

    @Test
    void aPowerStateRuleSelectsRunningOrNotRunningInstances() {
        // The filter only ever tests RUNNING. "Is on" and any "is not" of a non-on state give EQ
        // RUNNING, while "is off" and "is not on" give NEQ RUNNING, so SUSPENDED counts as not
        // running.
        assertEquals("state EQ RUNNING", powerFilter(PolicyRule.SEARCH_CONDITION.IS, PolicyRule.POWER_STATE.ON));
        assertEquals("state EQ RUNNING", powerFilter(PolicyRule.SEARCH_CONDITION.IS_NOT, PolicyRule.POWER_STATE.OFF));
        assertEquals("state EQ RUNNING", powerFilter(PolicyRule.SEARCH_CONDITION.IS_NOT, PolicyRule.POWER_STATE.SUSPENDED));
        assertEquals("state NEQ RUNNING", powerFilter(PolicyRule.SEARCH_CONDITION.IS, PolicyRule.POWER_STATE.OFF));
        assertEquals("state NEQ RUNNING", powerFilter(PolicyRule.SEARCH_CONDITION.IS_NOT, PolicyRule.POWER_STATE.ON));
    }

    @Test
    void failoverAndFailbackWorkOnImagesAndFailbackTakesOnlyFailedOverOnes() {
        // A null action is passed where the job type alone decides. Replica failover and AWS
        // failback target images (Ami), and the other cases shown target instances.
        assertEquals(Ami.class, integration.getObjectClass(Job.TYPE.REPLICA_FAILOVER, null));
        assertEquals(Ami.class, integration.getObjectClass(Job.TYPE.SITE_RECOVERY, SiteRecoveryAction.TYPE.AWS_FAILBACK));
        assertEquals(Ec2Instance.class, integration.getObjectClass(Job.TYPE.SITE_RECOVERY, SiteRecoveryAction.TYPE.VMWARE_FAILOVER));
        assertEquals(Ec2Instance.class, integration.getObjectClass(Job.TYPE.BACKUP, null));

        // Failback only offers images already in FAILOVER. AWS failover takes images whose
        // replication state is null or anything but FAILOVER, so null is matched explicitly.
        assertEquals("replicationState EQ FAILOVER", integration.createAdditionalFilter(Job.TYPE.REPLICA_FAILBACK, null, false).toString());
        assertEquals("OR[replicationState EQ null, replicationState NEQ FAILOVER]",
                integration.createAdditionalFilter(Job.TYPE.SITE_RECOVERY, SiteRecoveryAction.TYPE.AWS_FAILOVER, false).toString());
        // With true as the third argument, failback gets no extra filter, and a backup job gets
        // none either way.
        assertNull(integration.createAdditionalFilter(Job.TYPE.REPLICA_FAILBACK, null, true));
        assertNull(integration.createAdditionalFilter(Job.TYPE.BACKUP, null, false));
    }
}
