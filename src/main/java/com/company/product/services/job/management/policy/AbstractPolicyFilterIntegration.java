/*
 * Turns a PolicyRule into FilterCriterion pieces for a query over the object class a subclass
 * names, with one method for each kind of rule. Most methods map the rule's condition to a
 * comparison type through getFilterCriterionType, then pair it with a property name and the rule's
 * value. Methods that filter on a joined property add the alias name to the caller's aliasSet, so
 * that set must be mutable and the caller must apply those aliases. Network and replication-target
 * filters first load matching entities through gr or jobService, then build a criterion over the
 * ids or entities they find. Subclasses supply the object class and the network class and
 * attribute names.
 */
package com.company.product.services.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractPolicyFilterIntegration implements PolicyFilterIntegration {

    /**
     * Loads single entities by class and id, and lists of entities that match a Filter.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobService jobService;

    /**
     * Receives errors from group target collection, which are logged here instead of being thrown
     * to the caller.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Override
    public FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType) {
        // jobType is not used here; the rule's criteria text is compared with the "name" property.
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        return FilterCriterion.create("name", filterType, policyRule.getCriteria());
    }

    @Override
    public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean isRunOnIct) {
        // Returns null in this class; subclasses that need an extra restriction override it.
        return null;
    }

    @Override
    public FilterCriterion filterByTag(PolicyRule policyRule, Set<String> aliasSet) {
        return null;
    }

    @Override
    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        return null;
    }

    @Override
    public FilterCriterion filterByPath(PolicyRule policyRule) {
        return null;
    }

    @Override
    public FilterCriterion filterByNameOfStorage(PolicyRule policyRule, Set<String> aliasSet) {
        return null;
    }

    @Override
    public FilterCriterion filterByNameOfNetwork(PolicyRule policyRule, Set<String> aliasSet) {
        // The alias is added to aliasSet before the network lookup runs, so it stays in the set
        // even if that lookup throws.
        String aliasName = getSearchAliasNetworkAttribute();
        aliasSet.add(aliasName);
        // Works in two steps: first find the network entities whose name matches the rule, then
        // match objects whose aliased network attribute is IN that list. If no network matches, an
        // empty list is passed to the IN criterion as it is.
        List<Object> networks = getNetworkList(policyRule);
        return FilterCriterion.create(
                FilterCriterion.alias(aliasName, getNetworkAttribute()), FilterCriterion.TYPE.IN, networks);

    }

    protected abstract String getSearchAliasNetworkAttribute();

    protected abstract Class getNetworkClass();

    protected abstract  String getNetworkAttribute();

    @SuppressWarnings("unchecked")
    protected List<Object> getNetworkList(PolicyRule policyRule) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        FilterCriterion criterion = FilterCriterion.create("name", filterType, policyRule.getCriteria());
        Filter filter = Filter.create(criterion);
        ListResult candidates = gr.getListNoTotalCount(getNetworkClass(), filter);
        return candidates.getList();
    }

    @Override
    public FilterCriterion filterBySizeOfVm(PolicyRule policyRule, Set<String> aliasSet) {
        // aliasSet is not used; "size" is compared with the rule's byte value.
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        return FilterCriterion.create("size", filterType, policyRule.getSizeInByte());
    }

    @Override
    public FilterCriterion filterByAmountOfRam(PolicyRule policyRule) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        return FilterCriterion.create("memorySize", filterType, policyRule.getSizeInMb());
    }

    @Override
    public FilterCriterion filterByNumberOfCpu(PolicyRule policyRule) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // getSize() must be non-null, and its value is narrowed to an int before the comparison.
        return FilterCriterion.create("coreCount", filterType, policyRule.getSize().intValue());
    }

    @Override
    public FilterCriterion filterByPowerState(PolicyRule policyRule) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // The rule's power-state enum is converted by name into VmSummaryProvider.POWER_STATE. A
        // null state stays null, and a name the target enum lacks makes Enum.valueOf throw
        // IllegalArgumentException.
        return FilterCriterion.create("powerState", filterType, convertTo(VmSummaryProvider.POWER_STATE.class, policyRule.getPowerState()));
    }

    @Override
    public FilterCriterion filterByIpAddress(PolicyRule policyRule, Set<String> aliasSet) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // Joins the "elements" collection under the alias "ipAddress" and compares each element
        // with the rule's criteria text.
        aliasSet.add("ipAddress");
        return FilterCriterion.create(FilterCriterion.alias("ipAddress", "elements"), filterType, policyRule.getCriteria());
    }

    protected FilterCriterion.TYPE getFilterCriterionType(PolicyRule policyRule) {
        return getFilterCriterionType(policyRule, policyRule.getCondition());
    }

    /**
     * Most text conditions map to the I-prefixed types, while number searches use plain EQ or NEQ.
     * A null condition makes the switch throw NullPointerException.
     */
    protected FilterCriterion.TYPE getFilterCriterionType(PolicyRule policyRule, PolicyRule.SEARCH_CONDITION policyCondition) {
        switch (policyCondition) {
            case CONTAIN:
                return FilterCriterion.TYPE.ILIKE;
            case DOES_NOT_CONTAIN:
                return FilterCriterion.TYPE.INOTLIKE;
            case EQUAL:
                // A job-or-group location rule is matched against a list of target ids, so
                // equality becomes IN. For example, EQUAL with BACKUP_OBJECT_LOCATION and
                // JOB_AND_GROUP gives IN, EQUAL on a number value gives EQ, and any other EQUAL
                // gives IEQ.
                if (isLocationFilterByJobAndGroup(policyRule.getType(), policyRule.getLocationType())) {
                    return FilterCriterion.TYPE.IN;
                } else if (policyRule.isSearchByNumberValue()) {
                    return FilterCriterion.TYPE.EQ;
                } else {
                    return FilterCriterion.TYPE.IEQ;
                }
            case DOES_NOT_EQUAL:
                if (isLocationFilterByJobAndGroup(policyRule.getType(), policyRule.getLocationType())) {
                    return FilterCriterion.TYPE.NIN;
                } else if (policyRule.isSearchByNumberValue()) {
                    return FilterCriterion.TYPE.NEQ;
                } else {
                    return FilterCriterion.TYPE.INEQ;
                }
            // IS ignores isSearchByNumberValue and gives EQ unless this is a job-or-group location
            // rule.
            case IS:
                if (isLocationFilterByJobAndGroup(policyRule.getType(), policyRule.getLocationType())) {
                    return FilterCriterion.TYPE.IN;
                } else {
                    return FilterCriterion.TYPE.EQ;
                }
            case IS_NOT:
                if (isLocationFilterByJobAndGroup(policyRule.getType(), policyRule.getLocationType())) {
                    return FilterCriterion.TYPE.NIN;
                } else {
                    return FilterCriterion.TYPE.NEQ;
                }
            case START_WITH:
                return FilterCriterion.TYPE.ISTARTWITH;
            case END_WITH:
                return FilterCriterion.TYPE.IENDWITH;
            case IS_MORE_THAN:
                return FilterCriterion.TYPE.GT;
            case IS_LESS_THAN:
                return FilterCriterion.TYPE.LT;
            // Any condition not listed above falls back to EQ.
            default:
                return FilterCriterion.TYPE.EQ;
        }
    }

    private boolean isLocationFilterByJobAndGroup(PolicyRule.SEARCH_TYPE searchType, PolicyRule.LOCATION_TYPE locationType) {
        // True only when the location type is JOB_AND_GROUP and the search type is one of the four
        // location search types listed here.
        return (locationType == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) &&
                (searchType == PolicyRule.SEARCH_TYPE.BACKUP_OBJECT_LOCATION
                        || searchType == PolicyRule.SEARCH_TYPE.VMWARE_REPLICA_LOCATION
                        || searchType == PolicyRule.SEARCH_TYPE.HYPERV_REPLICA_LOCATION
                        || searchType == PolicyRule.SEARCH_TYPE.AWS_REPLICA_LOCATION);
    }

    /**
     * Maps each negative condition to its positive form. Passing a positive or unrelated condition
     * throws FeatureNotSupportedException.
     */
    protected PolicyRule.SEARCH_CONDITION invertSearchCondition(PolicyRule.SEARCH_CONDITION searchCondition) {
        switch (searchCondition) {
            case DOES_NOT_CONTAIN:
                return PolicyRule.SEARCH_CONDITION.CONTAIN;
            case DOES_NOT_EQUAL:
                return PolicyRule.SEARCH_CONDITION.EQUAL;
            case IS_NOT:
                return PolicyRule.SEARCH_CONDITION.IS;
            default:
                throw new FeatureNotSupportedException("Unsupported inverted condition type: " + searchCondition);
        }
    }

    @Override
    public abstract Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType);

    @Override
    public boolean isValidForMonitoringProcessing(Identifiable object, boolean includeInaccessible) {
        // Returns false in this class unless a subclass overrides it.
        return false;
    }

    protected static <E extends Enum> E convertTo(Class<E> toType, Enum value) {
        // Looks up the constant by String.valueOf(value), which is the constant name unless
        // toString is overridden. The cast to E is unchecked.
        return (value == null) ? null : (E) Enum.valueOf(toType, String.valueOf(value));
    }

    protected FilterCriterion getFailoverFilterCriterion() {
        // Matches items whose replicationState is null as well as items in any state other than
        // FAILOVER.
        FilterCriterion replicaCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
        return replicaCriterion.setCriteria(FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ, null),
                FilterCriterion.create("replicationState", FilterCriterion.TYPE.NEQ, VirtualMachine.REPLICATION_STATE.FAILOVER));
    }

    @SuppressWarnings({"unchecked"})
    protected FilterCriterion getReplicationTargetItemsFilterCriterion(Long targetId, TypeInfo targetType, CommonConstants.HvType hvType,
                                                                       Job.TYPE jobType, FilterCriterion.TYPE filterType, SiteRecoveryAction.TYPE actionType) {
        List<Identifiable> targets;
        // targetId must resolve to an entity. If gr.get returns null, job.getType() or the group
        // lookup fails.
        if (targetType.getClazz() == Job.class) {
            Job job = gr.get(Job.class, targetId);
            // Only replication and real-time replication jobs have usable targets here; any other
            // job type throws.
            if (!Job.TYPE.REPLICATION.equals(job.getType()) && !Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())) {
                throw new FeatureNotSupportedException("Unsupported target job type: " + job.getType());
            }
            targets = jobService.collectTargetItemsFromJob(job, false);
        }
        else if (targetType.getClazz() == Group.class) {
            Group group = gr.get(Group.class, targetId);
            try {
                // Collects real-time replication targets only for REAL_TIME_REPLICA_FAILOVER, or
                // for SITE_RECOVERY with action VMWARE_REAL_TIME_FAILOVER; every other case uses
                // REPLICATION. For example, SITE_RECOVERY with any other action gives REPLICATION.
                targets = jobService.collectTargetItemsFromGroup(group, false, hvType,
                                        jobType != Job.TYPE.REAL_TIME_REPLICA_FAILOVER
                                    &&  (jobType != Job.TYPE.SITE_RECOVERY || actionType != SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER)
                                        ? Job.TYPE.REPLICATION : Job.TYPE.REAL_TIME_REPLICATION);
            } catch (JobServiceException e) {
                // On failure the error is logged and the list is left empty, so the method still
                // returns an "id" criterion, just over no ids.
                alerter.error(e);
                targets = Collections.emptyList();
            }
        }
        else {
            throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
        }
        // Ids are kept in the order the targets were collected, and duplicates are not removed.
        List<Object> ids = new ArrayList<>();
        for (Identifiable target : targets) {
            ids.add(target.getId());
        }
        return FilterCriterion.create("id", filterType, ids);
    }
}
