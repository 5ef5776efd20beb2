/*
 * Plugs physical machines into the shared policy filter. Every query object is a PhysicalMachine,
 * whatever the job or action type. Eligibility for processing depends on the machine's condition
 * or accessibility, and all three network hooks throw.
 */
package com.company.product.hypervisors.physical.job.management.policy;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;

import org.springframework.stereotype.Component;

/**
 * Policy filtering for physical machine jobs: every rule (server name, IP address, RAM, CPU count,
 * size) is evaluated against PhysicalMachine rows, whose name, ipAddress, memorySize, coreCount and
 * size columns the shared criteria use. Physical machines have no networks to filter by.
 */
@Component
public class PhysicalPolicyFilterIntegration extends AbstractPolicyFilterIntegration {

    @Override
    public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        // Both arguments are ignored.
        return PhysicalMachine.class;
    }

    /**
     * With includeInaccessible, any machine not marked NOT_FOUND passes; otherwise the machine must
     * be accessible.
     */
    @Override
    public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {
        // The cast is unchecked, so passing any other type fails with ClassCastException.
        PhysicalMachine pm = (PhysicalMachine) object;
        // For example, an inaccessible machine whose condition is not NOT_FOUND passes when
        // includeInaccessible is true and fails when it is false. When the flag is false, only
        // isAccessible counts.
        return includeInaccessible ? pm.getCondition() != Hierarchical.CONDITION.NOT_FOUND : pm.isAccessible();
    }

    /**
     * Only the IP address rule matches against a collection (a machine has several addresses).
     */
    @Override
    public boolean isCollectionFilter(PolicyRule policyRule) {
        // equals is called on the constant, so a rule with a null type gives false.
        return PolicyRule.SEARCH_TYPE.PHYSICAL_IP_ADDRESS.equals(policyRule.getType());
    }

    @Override
    protected String getSearchAliasNetworkAttribute() {
        // All three network hooks always throw, so any filtering that reaches them ends with this
        // exception.
        throw new FeatureNotSupportedException("Physical machines have no networks to filter by");
    }

    @Override
    protected Class getNetworkClass() {
        throw new FeatureNotSupportedException("Physical machines have no networks to filter by");
    }

    @Override
    protected String getNetworkAttribute() {
        throw new FeatureNotSupportedException("Physical machines have no networks to filter by");
    }
}
