/*
 * Turns job policy rules into FilterCriterion trees that select AWS inventory for a job. First it
 * chooses whether the job works on Ami images or Ec2Instance machines, and it decides whether a
 * found object may be processed. Each filterBy method builds one criterion from a PolicyRule and
 * adds any joined alias ("subnet", "tags", "region") to the caller's alias set, so that set must
 * be mutable and is changed as a side effect. Negative tag rules run a query while the filter is
 * built, so those criteria hold concrete instance ids. Asking for the network class or network
 * attribute throws FeatureNotSupportedException.
 */
package com.company.product.hypervisors.aws.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class AwsPolicyFilterIntegration extends AbstractPolicyFilterIntegration {

    /**
     * Replica failover and failback jobs, and site recovery with AWS_FAILOVER or AWS_FAILBACK,
     * work on Ami images. Every other case uses Ec2Instance, including site recovery with a null
     * action or with any other action.
     */
    @Override
    public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        if (jobType == Job.TYPE.REPLICA_FAILOVER || jobType == Job.TYPE.REPLICA_FAILBACK) {
            return Ami.class;
        } else if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null) {
            switch (actionType) {
                case AWS_FAILOVER:
                case AWS_FAILBACK: {
                    return Ami.class;
                }
                default: {
                    return Ec2Instance.class;
                }
            }
        }
        return Ec2Instance.class;
    }

    /**
     * An object qualifies only if it has a root disk. With includeInaccessible it only needs to
     * exist (any condition but NOT_FOUND); otherwise it must be accessible. Anything that is not
     * an Ami is cast to Ec2Instance, so the object must be one of those two types.
     */
    @Override
    public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {
        if (object instanceof Ami) {
            Ami img = (Ami) object;
            return img.hasRootDisk() && (includeInaccessible ? img.getCondition() != Hierarchical.CONDITION.NOT_FOUND :
                                         img.isAccessible());
        } else {
            Ec2Instance m = (Ec2Instance) object;
            return m.hasRootDisk() && (includeInaccessible ? m.getCondition() != Hierarchical.CONDITION.NOT_FOUND :
                                       m.isAccessible());
        }
    }

    /**
     * Only tag and IP address rules count as collection filters; every other rule type returns
     * false.
     */
    @Override
    public boolean isCollectionFilter(PolicyRule policyRule) {
        switch (policyRule.getType()) {
            case AWS_EC2INSTANCE_TAG:
            case AWS_EC2INSTANCE_IP_ADDRESS: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    protected String getSearchAliasNetworkAttribute() {
        return "subnet";
    }

    @Override
    protected Class getNetworkClass() {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected String getNetworkAttribute() {
        throw new FeatureNotSupportedException();
    }

    /**
     * Matches on the name of the joined subnet, using the rule's condition on its criteria.
     */
    @Override
    public FilterCriterion filterByNameOfNetwork(PolicyRule policyRule, Set<String> aliases) {
        FilterCriterion.TYPE filterCriterionType = getFilterCriterionType(policyRule);
        String alias = getSearchAliasNetworkAttribute();
        aliases.add(alias);
        return FilterCriterion.create(FilterCriterion.alias(alias, "name"), filterCriterionType,
                                      policyRule.getCriteria());
    }

    /**
     * Builds a criterion on the tag key alone, or on key AND value when second criteria are given.
     * Negative rules are turned into an exclusion list of instance ids.
     */
    @Override
    public FilterCriterion filterByTag(PolicyRule policyRule, Set<String> aliases) {
        FilterCriterion.TYPE filterCriterionType;
        // A negative rule has its condition inverted, so the filter below finds the instances that
        // do match the tag; these are then excluded.
        if (policyRule.isNegativeSearchConditions()) {
            filterCriterionType = getFilterCriterionType(policyRule, invertSearchCondition(policyRule.getCondition()));
        } else {
            filterCriterionType = getFilterCriterionType(policyRule);
        }
        String alias = "tags";
        aliases.add(alias);
        FilterCriterion filter;
        // The value part uses the second condition as given, even when the key condition was
        // inverted.
        if (StringUtils.isNotEmpty(policyRule.getSecondCriteria())) {
            filter = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
            FilterCriterion.TYPE secondFilterCriterionType = getFilterCriterionType(
                    policyRule, policyRule.getSecondCondition());
            filter.setCriteria(new FilterCriterion[] {
                                  FilterCriterion.create(FilterCriterion.alias(alias, "tagKey"), filterCriterionType,
                                                         policyRule.getCriteria()),
                                  FilterCriterion.create(FilterCriterion.alias(alias, "tagValue"),
                                                         secondFilterCriterionType,
                                                         policyRule.getSecondCriteria())
                              });
        } else {
            filter = FilterCriterion.create(FilterCriterion.alias(alias, "tagKey"), filterCriterionType,
                                            policyRule.getCriteria());
        }
        if (policyRule.isNegativeSearchConditions()) {
            // Negative tag search: exclude the ids of instances matching the inverted condition
            ListResult list = gr.getIdList(
                                  Ec2Instance.class, Filter
                                      .create(filter)
                                      .setAliases(CollectionUtils.arl(alias))
                              );
            // Example: "env IS_NOT prod" is inverted to IS; if instances 5 and 9 match, the result
            // is id NIN [5, 9]. If no instance matches, nothing needs excluding, and id NOT_NULL
            // is used as a condition that keeps every row with an id.
            if (list.getTotalCount().intValue() > 0) {
                return FilterCriterion.create("id", FilterCriterion.TYPE.NIN, list.getList());
            } else {
                return FilterCriterion.create("id", FilterCriterion.TYPE.NOT_NULL);
            }
        } else {
            return filter;
        }
    }

    /**
     * The location target vid is split into type info and numeric id. JOB_AND_GROUP rules select
     * the items targeted by a replication job, with the AWS hypervisor type. Any other location
     * type compares the joined region's id with the target id.
     */
    @Override
    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliases, Job.TYPE jobType,
                                            SiteRecoveryAction.TYPE actionType) {
        FilterCriterion.TYPE filterCriterionType = getFilterCriterionType(policyRule);
        TypeInfo locationTargetTypeInfo = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
        Long locationTargetId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());
        if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
            return getReplicationTargetItemsFilterCriterion(locationTargetId, locationTargetTypeInfo,
                                                            CommonConstants.HvType.AWS, jobType, filterCriterionType,
                                                            actionType);
        } else {
            String alias = "region";
            aliases.add(alias);
            return FilterCriterion.create(FilterCriterion.alias(alias, "id"), filterCriterionType, locationTargetId);
        }
    }

    /**
     * Every rule is reduced to a comparison against RUNNING. "IS ON", "IS_NOT OFF" and "IS_NOT
     * SUSPENDED" give EQ. Every other pairing gives NEQ: for example "IS OFF", "IS SUSPENDED" or
     * "IS_NOT ON" all select machines that are not running.
     */
    @Override
    public FilterCriterion filterByPowerState(PolicyRule policyRule) {
        FilterCriterion.TYPE filterType;
        if ((policyRule.getCondition() == PolicyRule.SEARCH_CONDITION.IS &&
                        policyRule.getPowerState() == PolicyRule.POWER_STATE.ON) ||
                (policyRule.getCondition() == PolicyRule.SEARCH_CONDITION.IS_NOT &&
                         policyRule.getPowerState() == PolicyRule.POWER_STATE.OFF) ||
                (policyRule.getCondition() == PolicyRule.SEARCH_CONDITION.IS_NOT &&
                         policyRule.getPowerState() == PolicyRule.POWER_STATE.SUSPENDED
                )
           ) {
            filterType = FilterCriterion.TYPE.EQ;
        } else {
            filterType = FilterCriterion.TYPE.NEQ;
        }
        return FilterCriterion.create("state", filterType, convertTo(Ec2Instance.STATE.class,
                                                                     Ec2Instance.STATE.RUNNING));
    }

    /**
     * Adds a replication-state condition for jobs that act on replicas, and returns null for any
     * other job type or action.
     */
    @Override
    public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType,
                                                  boolean isRunOnIct) {
        // When isRunOnIct is true, no extra criterion is returned, whatever the job type.
        if (isRunOnIct) {
            return null;
        }
        if (jobType == Job.TYPE.REPLICA_FAILOVER) {
            return getFailoverFilterCriterion();
        } else if (jobType == Job.TYPE.REPLICA_FAILBACK) {
            // Failback applies only to objects whose replicationState is FAILOVER, meaning they
            // were failed over before. Site recovery with AWS_FAILBACK uses the same rule below.
            return FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ,
                                          VirtualMachine.REPLICATION_STATE.FAILOVER);
        } else if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null) {
            switch (actionType) {
                case AWS_FAILBACK: {
                    return FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ,
                                                  VirtualMachine.REPLICATION_STATE.FAILOVER);
                }
                // AWS_FAILOVER site recovery shares the replica failover criterion, so both select
                // the same objects.
                case AWS_FAILOVER: {
                    return getFailoverFilterCriterion();
                }
                default: {
                    return null;
                }
            }
        }
        return null;
    }

}
