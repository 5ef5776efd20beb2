/*
 * Checks the extra filter criteria that VMware job types and site recovery actions add to
 * inventory queries, and the criteria built from single policy rules. Each is compared by its
 * FilterCriterion string form. The two constants are OR groups that recur in the expected filters.
 */
package com.company.product.hypervisors.vmware.job.management.policy;

import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class VmwarePolicyFilterIntegrationTest {

    private final VmwarePolicyFilterIntegration integration = new VmwarePolicyFilterIntegration();

    /**
     * Matches VMs that are not realtime replicas, with null treated as false.
     */
    private static final String NOT_REALTIME = "OR[isRealtimeReplicationReplica EQ null, isRealtimeReplicationReplica EQ false]";
    /**
     * Matches VMs whose replication state is unset or anything but FAILOVER.
     */
    private static final String NOT_FAILED_OVER = "OR[replicationState EQ null, replicationState NEQ FAILOVER]";

    /**
     * Returns null when the integration adds no filter, so tests can assert there is none.
     */
    private String filter(Job.TYPE jobType, SiteRecoveryAction.TYPE action, boolean onIct) {
        FilterCriterion criterion = integration.createAdditionalFilter(jobType, action, onIct);
        return criterion == null ? null : criterion.toString();
    }

    @Test
    void replicationTakesNoTemplatesAndFailoverTakesReplicasNotYetFailedOver() {
        assertEquals("AND[isTemplate EQ false]", filter(Job.TYPE.REPLICATION, null, false));
        assertEquals("AND[isReplica EQ true, " + NOT_REALTIME + ", " + NOT_FAILED_OVER + "]", filter(Job.TYPE.REPLICA_FAILOVER, null, false));
        // With onIct true the not-failed-over group is dropped, leaving the replica and
        // not-realtime checks.
        assertEquals("AND[isReplica EQ true, " + NOT_REALTIME + "]", filter(Job.TYPE.REPLICA_FAILOVER, null, true));
        // Realtime failover requires the realtime flag to be true instead.
        assertEquals("AND[isReplica EQ true, isRealtimeReplicationReplica EQ true, " + NOT_FAILED_OVER + "]",
                filter(Job.TYPE.REAL_TIME_REPLICA_FAILOVER, null, false));
        // Failback takes only replicas already in FAILOVER and has no realtime condition.
        assertEquals("AND[isReplica EQ true, replicationState EQ FAILOVER]", filter(Job.TYPE.REPLICA_FAILBACK, null, false));
        // A backup job gets no additional filter at all.
        assertNull(filter(Job.TYPE.BACKUP, null, false));
    }

    @Test
    void siteRecoveryActionsFilterLikeTheirJobs() {
        assertEquals("AND[isReplica EQ true, " + NOT_REALTIME + ", " + NOT_FAILED_OVER + "]",
                filter(Job.TYPE.SITE_RECOVERY, SiteRecoveryAction.TYPE.VMWARE_FAILOVER, false));
        // The site recovery failback keeps the not-realtime group, unlike the plain failback job
        // above.
        assertEquals("AND[isReplica EQ true, " + NOT_REALTIME + ", replicationState EQ FAILOVER]",
                filter(Job.TYPE.SITE_RECOVERY, SiteRecoveryAction.TYPE.VMWARE_FAILBACK, false));
        // Realtime failover with onIct true drops the not-failed-over group, as the job type does.
        assertEquals("AND[isReplica EQ true, isRealtimeReplicationReplica EQ true]",
                filter(Job.TYPE.SITE_RECOVERY, SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER, true));
        // An action of another hypervisor, or no action at all, gives no filter.
        assertNull(filter(Job.TYPE.SITE_RECOVERY, SiteRecoveryAction.TYPE.HYPERV_FAILOVER, false));
        assertNull(filter(Job.TYPE.SITE_RECOVERY, null, false));
    }

    @Test
    void templateRulesSearchTemplatesAndSizesAreComparedInBytes() {
        Set<String> aliases = new HashSet<>();
        PolicyRule templateSize = new PolicyRule()
                .setType(PolicyRule.SEARCH_TYPE.VMWARE_SIZE_OF_VM_TEMPLATE)
                .setCondition(PolicyRule.SEARCH_CONDITION.IS_MORE_THAN)
                .setSizeType(PolicyRule.SEARCH_SIZE_TYPE.GB)
                .setSize(2L);
        // The rule size is converted to bytes before the compare: 2 GB is 2 × 1024 × 1024 × 1024 =
        // 2147483648; a template rule also adds isTemplate true.
        assertEquals("AND[isTemplate EQ true, size GT 2147483648]", integration.filterBySizeOfVm(templateSize, aliases).toString());

        PolicyRule vmName = new PolicyRule()
                .setType(PolicyRule.SEARCH_TYPE.VMWARE_VM_NAME)
                .setCondition(PolicyRule.SEARCH_CONDITION.START_WITH)
                .setCriteria("web");
        // A VM name rule for a backup adds isTemplate false and matches the start of the name
        // regardless of case.
        assertEquals("AND[isTemplate EQ false, name ISTARTWITH web]", integration.filterByName(vmName, Job.TYPE.BACKUP).toString());

        PolicyRule templateDatastore = new PolicyRule()
                .setType(PolicyRule.SEARCH_TYPE.VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE)
                .setCondition(PolicyRule.SEARCH_CONDITION.EQUAL)
                .setCriteria("ds1");
        // The datastore of a template is matched through configLocation.name, regardless of case.
        assertEquals("AND[isTemplate EQ true, configLocation.name IEQ ds1]",
                integration.filterByNameOfStorage(templateDatastore, aliases).toString());
        // Together the two rules that take the alias set leave exactly one alias in it.
        assertEquals(1, aliases.size());
    }
}
