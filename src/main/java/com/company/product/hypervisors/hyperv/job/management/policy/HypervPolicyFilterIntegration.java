/*
 * Adapts policy filtering to Hyper-V virtual machines. It fixes VirtualMachine as the filtered
 * class and decides whether a machine may be processed. It also builds FilterCriterion trees for
 * path rules, host or cluster location rules and the extra replica conditions of failover and
 * failback jobs. The operator for a rule comes from the inherited getFilterCriterionType, and the
 * three protected overrides hand network alias, class and attribute names to the base class.
 * filterByLocation adds join aliases to the set the caller passes in, so that set must be mutable
 * and must be applied to the same query as the returned criterion.
 */
package com.company.product.hypervisors.hyperv.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class HypervPolicyFilterIntegration extends AbstractPolicyFilterIntegration
{

    /**
     * The answer is VirtualMachine for every job and action type.
     */
    @Override
    public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType)
    {
        return VirtualMachine.class;
    }

    @Override
    public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType)
    {
        // The cast throws ClassCastException for any object that is not a Hyper-V VirtualMachine.
        VirtualMachine vm = (VirtualMachine) object;
        // An unsupported machine is always rejected. With includeInaccessible, any condition
        // except NOT_FOUND passes, so an inaccessible but still known machine is kept; without it,
        // the machine must be accessible.
        return vm.getSupported() && (includeInaccessible ? vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND : vm.isAccessible());
    }

    @Override
    public boolean isCollectionFilter(PolicyRule policyRule)
    {
        // Only network-name and IP-address rules answer true; every other rule type, including
        // ones added later, falls to false.
        switch (policyRule.getType())
        {
            case HYPERV_NAME_OF_NETWORK:
            case HYPERV_IP_ADDRESS:
                return true;
            default:
                return false;
        }
    }

    @Override
    public FilterCriterion filterByPath(PolicyRule policyRule)
    {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // The rule's criteria are compared with the machine's configLocation, using the operator
        // that the rule selects.
        return FilterCriterion.create("configLocation", filterType, policyRule.getCriteria());
    }

    @Override
    protected String getSearchAliasNetworkAttribute()
    {
        return "virtualNics";
    }

    @Override
    protected Class getNetworkClass()
    {
        return Network.class;
    }

    @Override
    protected String getNetworkAttribute()
    {
        return "network";
    }

    @Override
    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType)
    {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // The same location target VID yields both the inventory type, which picks the alias, and
        // the numeric id, which is compared.
        TypeInfo targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
        Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());

        // JOB_AND_GROUP returns the base-class replication-target criterion before any alias is
        // added to aliasSet.
        if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP)
        {
            return getReplicationTargetItemsFilterCriterion(objectId, targetType, CommonConstants.HvType.HYPERV, jobType, filterType, actionType);
        }

        String aliasName;
        // A cluster is reached through the host, so both "host" and "host.cluster" are registered;
        // a host target needs only "host". Any other type throws before aliasSet is changed.
        if (targetType.getClazz() == HypervCluster.class)
        {
            aliasName = "host.cluster";
            aliasSet.add("host");
        }
        else if (targetType.getClazz() == HypervHost.class)
        {
            aliasName = "host";
        }
        else
        {
            throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
        }

        aliasSet.add(aliasName);

        // NEQ is widened with an OR on a null id, so machines that have no host or cluster also
        // match. For example, "not on host 7" matches a machine on host 3 and also a machine with
        // no host.
        if (filterType.equals(FilterCriterion.TYPE.NEQ))
        {
            return new FilterCriterion()
                    .setType(FilterCriterion.TYPE.OR)
                    .setCriteria(new FilterCriterion[]{
                            FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), FilterCriterion.TYPE.NULL),
                            FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), filterType, objectId)
                    });
        }
        else
        {
            return FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), filterType, objectId);
        }
    }

    @Override
    public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean isRunOnIct)
    {
        // Every non-null result is an AND of the listed conditions.
        FilterCriterion filterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);

        // A replica failover always requires isReplica = true. Only when the job does not run on
        // ICT is the inherited failover criterion added as well.
        if (jobType == Job.TYPE.REPLICA_FAILOVER)
        {
            if (isRunOnIct)
                return filterCriterion.setCriteria(new FilterCriterion[]{FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true)});
            else
                return filterCriterion.setCriteria(new FilterCriterion[]{FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                                                   getFailoverFilterCriterion()});
        }
        else if (jobType == Job.TYPE.REPLICA_FAILBACK)
        {
            // A failback run outside ICT also requires the replica to be in the FAILOVER
            // replication state.
            if (isRunOnIct)
                return filterCriterion.setCriteria(new FilterCriterion[]{FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true)});
            else
                return filterCriterion.setCriteria(new FilterCriterion[]{FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                                                   FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ,
                                                                          com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER)});
        }
        else if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null)
        {
            // HYPERV_FAILOVER builds the same criteria as REPLICA_FAILOVER, and HYPERV_FAILBACK
            // builds the same as REPLICA_FAILBACK. Other actions, and a null action type, fall
            // through to null.
            switch (actionType)
            {
                case HYPERV_FAILOVER:
                    if (isRunOnIct)
                        return filterCriterion.setCriteria(new FilterCriterion[]{FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true)});
                    else
                        return filterCriterion.setCriteria(new FilterCriterion[]{FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                                                           getFailoverFilterCriterion()});
                case HYPERV_FAILBACK:
                    if (isRunOnIct)
                        return filterCriterion.setCriteria(new FilterCriterion[]{FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true)});
                    else
                        return filterCriterion.setCriteria(new FilterCriterion[]{FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                                                           FilterCriterion.create("replicationState",
                                                                                  FilterCriterion.TYPE.EQ,
                                                                                  com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER)});
            }
        }

        // Null means no additional filter. Every job type other than the replica and site-recovery
        // cases handled above ends here.
        return null;
    }
}
