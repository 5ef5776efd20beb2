/*
 * Turns a policy rule group into an array of object identifiers. Each rule becomes a filter
 * criterion built by the integration registered for the request's hv type. When the group has more
 * than one rule, rules the integration marks as collection filters get their own query. The
 * remaining rules are joined into a single AND or OR criterion. Each query runs inside a resolver
 * read, optionally ANDed with an additional filter, and the partial result lists are intersected
 * or merged before being mapped through InventoryTypeService.toVid.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.PolicyFilterIntegration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("PolicyService")
public class PolicyService {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

	/**
	 * Returns an empty array when the group has no rules. Any Throwable raised while building or
	 * running the queries, including FeatureNotSupportedException for an unknown rule type, is
	 * rethrown wrapped in PolicyServiceException.
	 */
	public String[] collectObjectByPolicy(CollectObjectByPolicyRequest request) throws PolicyServiceException {
		try {
			PolicyRuleGroup policyRuleGroup = request.getPolicyRuleGroup();
			List<PolicyRule> policyRules = policyRuleGroup.getPolicyRules();
			if ((policyRules != null) && (policyRules.size() > 0)) {

				PolicyFilterIntegration policyFilterIntegration = integrationLocatorService.getIntegrations(PolicyFilterIntegration.class).get(request.getHvType());

				// Each key is one criterion that becomes one separate query, paired with the
				// aliases its rules need. Because this is a HashMap, the queries do not run in
				// rule order, which is why the results are re-sorted at the end.
				Map<FilterCriterion, Set<String>> finalFilterCriterionAliasMap = new HashMap<>();

				List<FilterCriterion> allFilterCriterionChildren = new ArrayList<>();
				Set<String> allFilterCriterionAliasSet = new HashSet<>();

				// True only with two or more rules, so a single rule always goes into the combined
				// criterion, even when it is a collection filter.
				boolean shouldIntersectOrMergeResults = shouldIntersectOrMergeResults(policyRuleGroup);

				FilterCriterion allFilterCriterion;
				boolean firstFilter = true;
				// The combined criterion uses AND when every rule must match and OR otherwise; the
				// in-memory combination below follows the same choice.
				if (policyRuleGroup.isAllCondition()) {
					allFilterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
				} else {
					allFilterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
				}
				for (PolicyRule policyRule : policyRules) {
					// A fresh alias set per rule lets the rule builder record the joins it needs,
					// and that set travels with the criterion to its query.
					Set<String> currentAliasSet =  new HashSet<>();
					Job.TYPE jobType = request.getJobType();
					SiteRecoveryAction.TYPE actionType = request.getActionType();
					FilterCriterion filterCriterion = collectFilterCriterionByPolicyRule(policyFilterIntegration, policyRule, currentAliasSet, jobType, actionType);

					// A collection filter is queried on its own rather than nested in the combined
					// criterion, and its results are combined in memory.
					if (shouldIntersectOrMergeResults && policyFilterIntegration.isCollectionFilter(policyRule)) {
						finalFilterCriterionAliasMap.put(filterCriterion, currentAliasSet);
					} else {
						allFilterCriterionChildren.add(filterCriterion);
						allFilterCriterionAliasSet.addAll(currentAliasSet);
					}
				}
				// Skipped when every rule was split out, so no empty AND/OR criterion is ever
				// queried.
				if (! allFilterCriterionChildren.isEmpty()) {
					allFilterCriterion.setCriteria(allFilterCriterionChildren);
					finalFilterCriterionAliasMap.put(allFilterCriterion, allFilterCriterionAliasSet);
				}

				// A null here means each criterion is queried as it stands; otherwise it is ANDed
				// onto every query.
				FilterCriterion additionalFilter = policyFilterIntegration.createAdditionalFilter(request.getJobType(), request.getActionType(), request.isRunOnIct());

				List<Identifiable> results = new ArrayList<>();

				for (FilterCriterion filterCriterion : finalFilterCriterionAliasMap.keySet()) {

					FilterCriterion finalCriterion;
					if (additionalFilter != null) {
						finalCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
						finalCriterion.setCriteria(new FilterCriterion[]{filterCriterion, additionalFilter});

					} else {
						finalCriterion = filterCriterion;
					}

					// Each query sorts by name ascending and asks for unique results.
					Filter filter = Filter.create(new FilterCriterion[]{finalCriterion})
							.setAliases(finalFilterCriterionAliasMap.get(filterCriterion))
							.withSort("name", true).setUniqueResults(true);
					List<Identifiable> currentResults;
					if (request.isMonitoring()) {
						// Monitoring lifts the row limit to Integer.MAX_VALUE; the other path
						// leaves the filter's count unchanged.
						filter.setCount(Integer.MAX_VALUE);
						currentResults = getMonitoringObjectByFilter(policyFilterIntegration, filter, request.isRunOnIct());
					} else {
						currentResults = getObjectByFilter(policyFilterIntegration, filter, request.getJobType(), request.getActionType(), request.isRunOnIct());
					}

					// The first query seeds the results. For example, with ids {1,2,3} and then
					// {2,3,4}, AND yields {2,3} and OR yields {1,2,3,4}.
					if (!firstFilter) {
						if (policyRuleGroup.isAllCondition()) {
							 results = intersect(results, currentResults);
						} else
							results = merge(results, currentResults);
					} else {
						results = currentResults;
						firstFilter = false;
					}

					// An empty intersection can never grow again, so the remaining queries are
					// skipped.
					if (policyRuleGroup.isAllCondition() && results.size() == 0) {
						break; //in AND - no reason to continue further
					}
				}

				// A single query keeps the order the query sorted it in. With several queries, the
				// order depends on the hash iteration and on merge appending, so the list is
				// re-sorted by name (ignoring case) with the id as tie-breaker.
				if (shouldIntersectOrMergeResults && finalFilterCriterionAliasMap.size() > 1) { // to preserve the order
					results.sort((o1, o2) -> {
						int result = o1.getName().compareToIgnoreCase(o2.getName());
						if (result == 0) {
							result = o1.getId().compareTo(o2.getId());
						}
						return result;
					});
				}
				return results.stream().map(InventoryTypeService::toVid).collect(Collectors.toList()).toArray(new String[results.size()]);
			}
			return new String[0];
		} catch (Throwable e) {
			throw new PolicyServiceException(e);
		}
	}

	/**
	 * Dispatches on rule type to the matching builder in the integration. Only the tag, location,
	 * storage, network, size and IP builders receive the alias set; name also receives the job
	 * type, and location receives both job and action type. Any other type throws
	 * FeatureNotSupportedException.
	 */
	private FilterCriterion collectFilterCriterionByPolicyRule(PolicyFilterIntegration policyFilterIntegration, PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
		switch (policyRule.getType()) {
			case VMWARE_VM_NAME:
			case VMWARE_VM_TEMPLATE_NAME:
			case HYPERV_VM_NAME:
			case AWS_EC2INSTANCE_NAME:
			case PHYSICAL_SERVER_NAME:
			case BACKUP_OBJECT_NAME:
			case HYPERV_REPLICA_NAME:
			case VMWARE_REPLICA_NAME:
			case AWS_REPLICA_NAME:
				return policyFilterIntegration.filterByName(policyRule, jobType);

			case VMWARE_VM_TAG:
			case AWS_EC2INSTANCE_TAG:
				return policyFilterIntegration.filterByTag(policyRule, aliasSet);

			case VMWARE_VM_LOCATION:
			case VMWARE_VM_TEMPLATE_LOCATION:
			case HYPERV_VM_LOCATION:
			case AWS_EC2INSTANCE_LOCATION:
			case BACKUP_OBJECT_LOCATION:
			case VMWARE_REPLICA_LOCATION:
			case HYPERV_REPLICA_LOCATION:
			case AWS_REPLICA_LOCATION:
				return policyFilterIntegration.filterByLocation(policyRule, aliasSet, jobType, actionType);

			case HYPERV_VM_PATH:
			case HYPERV_REPLICA_PATH:
				return policyFilterIntegration.filterByPath(policyRule);

			case VMWARE_NAME_OF_VM_DATASTORE:
			case VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE:
			case VMWARE_NAME_OF_REPLICA_DATASTORE:
				return policyFilterIntegration.filterByNameOfStorage(policyRule, aliasSet);

			case VMWARE_NAME_OF_VM_NETWORK:
			case VMWARE_NAME_OF_VM_TEMPLATE_NETWORK:
			case HYPERV_NAME_OF_NETWORK:
			case AWS_EC2INSTANCE_NAME_OF_NETWORK:
			case VMWARE_NAME_OF_REPLICA_NETWORK:
			case HYPERV_NAME_OF_REPLICA_NETWORK:
				return policyFilterIntegration.filterByNameOfNetwork(policyRule, aliasSet);

			case VMWARE_SIZE_OF_VM:
			case VMWARE_SIZE_OF_VM_TEMPLATE:
			case HYPERV_SIZE_OF_VM:
			case AWS_SIZE_OF_EC2INSTANCE:
			case PHYSICAL_SIZE:
			case VMWARE_SIZE_OF_REPLICA:
			case HYPERV_SIZE_OF_REPLICA:
			case AWS_SIZE_OF_REPLICA:
				return policyFilterIntegration.filterBySizeOfVm(policyRule, aliasSet);

			case VMWARE_AMOUNT_OF_VM_RAM:
			case HYPERV_AMOUNT_OF_VM_RAM:
			case AWS_EC2INSTANCE_AMOUNT_OF_RAM:
			case PHYSICAL_AMOUNT_OF_RAM:
			case VMWARE_AMOUNT_OF_REPLICA_RAM:
			case HYPERV_AMOUNT_OF_REPLICA_RAM:
				return policyFilterIntegration.filterByAmountOfRam(policyRule);

			case VMWARE_NUMBER_OF_CPU:
			case HYPERV_NUMBER_OF_CPU:
			case AWS_EC2INSTANCE_NUMBER_OF_CPU:
			case PHYSICAL_NUMBER_OF_CPU:
			case VMWARE_NUMBER_OF_REPLICA_CPU:
			case HYPERV_NUMBER_OF_REPLICA_CPU:
				return policyFilterIntegration.filterByNumberOfCpu(policyRule);

			case VMWARE_VM_POWER_STATE:
			case HYPERV_VM_POWER_STATE:
			case AWS_EC2INSTANCE_POWER_STATE:
				return policyFilterIntegration.filterByPowerState(policyRule);

			case VMWARE_IP_ADDRESS:
			case HYPERV_IP_ADDRESS:
			case AWS_EC2INSTANCE_IP_ADDRESS:
			case PHYSICAL_IP_ADDRESS:
				return policyFilterIntegration.filterByIpAddress(policyRule, aliasSet);

			default:
				throw new FeatureNotSupportedException("Unsupported policy type: " + policyRule.getType());
		}
    }

    /**
     * includeInaccessible receives the request's run-on-ICT flag. The list is filled inside the
     * read callback and returned once gr.read completes.
     */
    private List<Identifiable> getObjectByFilter(PolicyFilterIntegration policyFilterIntegration, Filter filter, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean includeInaccessible) throws PolicyServiceException {
		try {
			List<Identifiable> results = new ArrayList<>();
			gr.read(() -> {
				// The object class to query depends on both the job type and the action type, so
				// the same filter can target different entity classes.
				ListResult candidates = gr.getListNoTotalCount(policyFilterIntegration.getObjectClass(jobType, actionType), filter);
				for (Object object : candidates.getList()) {
						Identifiable identifiableObject = (Identifiable) object;
						// Objects that fail the integration's per-job validity check are dropped
						// after the query, so the returned count can be lower than the number of
						// rows read.
						if (policyFilterIntegration.isValidForProcessing(identifiableObject, includeInaccessible, jobType)) {
								results.add(identifiableObject);
						}
				}
			});
			return results;
		} catch (Exception e) {
			throw new PolicyServiceException(e);
		}
	}

	private boolean shouldIntersectOrMergeResults(PolicyRuleGroup policyRuleGroup) {
		return policyRuleGroup.getPolicyRules().size() > 1;
	}

	/**
	 * Keeps each element of the first list whose id appears anywhere in the second, preserving the
	 * first list's order and any duplicates it holds.
	 */
	private List<Identifiable> intersect(List<Identifiable> firstList, List<Identifiable> secondList) {
		return firstList.stream()
				.filter(p1 -> secondList.stream().anyMatch(p2 -> p2.getId().equals(p1.getId())))
				.collect(Collectors.toList());
	}

	/**
	 * Changes firstList in place: items whose id also appears in the second list are removed, and
	 * then the whole second list is appended. For example, [A1,B2] merged with [B2',C3] gives
	 * [A1,B2',C3], so the second list's instance wins.
	 */
	private List<Identifiable> merge(List<Identifiable> firstList, List<Identifiable> secondList) {
		Set<Long> secondIds = secondList.stream().map(Identifiable::getId).collect(Collectors.toSet());
		firstList.removeIf(i -> secondIds.contains(i.getId()));
		firstList.addAll(secondList);
		return firstList;
	}

	/**
	 * Passes null job and action types to pick the object class and applies the monitoring
	 * validity check instead of the per-job one.
	 */
	private List<Identifiable> getMonitoringObjectByFilter(PolicyFilterIntegration policyFilterIntegration, Filter filter, boolean includeInaccessible) throws PolicyServiceException {
		try {
			List<Identifiable> results = new ArrayList<>();
			gr.read(() -> {
				ListResult candidates = gr.getListNoTotalCount(policyFilterIntegration.getObjectClass(null, null), filter);
				for (Object object : candidates.getList()) {
					Identifiable identifiableObject = (Identifiable) object;
					if (policyFilterIntegration.isValidForMonitoringProcessing(identifiableObject, includeInaccessible)) {
						results.add(identifiableObject);
					}
				}
			});
			return results;
		} catch (Exception e) {
			throw new PolicyServiceException(e);
		}
	}

}
