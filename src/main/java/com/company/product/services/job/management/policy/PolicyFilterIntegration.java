/*
 * Sets the contract between policy-rule evaluation and a filter builder for one kind of object.
 * The caller asks for the object class, builds a FilterCriterion for each rule kind and then
 * checks each result with the validity methods.
 */
package com.company.product.services.job.management.policy;

import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.Set;

public interface PolicyFilterIntegration {

    public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType);

    /**
     * The base and default implementations use this flag as "include inaccessible objects".
     */
    public boolean isValidForProcessing(Identifiable object, boolean destinationCheck, Job.TYPE jobType);

    public boolean isCollectionFilter(PolicyRule policyRule);

    public FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType);

    /**
     * Implementations add the alias names their criterion needs to aliasSet, so the set passed in
     * must be mutable.
     */
    public FilterCriterion filterByTag(PolicyRule policyRule, Set<String> aliasSet);

    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType);

    public FilterCriterion filterByPath(PolicyRule policyRule);

    public FilterCriterion filterByNameOfStorage(PolicyRule policyRule, Set<String> aliasSet);

    public FilterCriterion filterByNameOfNetwork(PolicyRule policyRule, Set<String> aliasSet);

    public FilterCriterion filterBySizeOfVm(PolicyRule policyRule, Set<String> aliasSet);

    public FilterCriterion filterByAmountOfRam(PolicyRule policyRule);

    public FilterCriterion filterByNumberOfCpu(PolicyRule policyRule);

    public FilterCriterion filterByPowerState(PolicyRule policyRule);

    public FilterCriterion filterByIpAddress(PolicyRule policyRule, Set<String> aliasSet);

    /**
     * Gives a restriction that depends only on the job and action, not on a rule. The base
     * implementation returns null.
     */
    public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean isRunOnIct);

    /**
     * The base implementation returns false for every object.
     */
    public boolean isValidForMonitoringProcessing(Identifiable object, boolean destinationCheck);
}
