/*
 * Prunes a removal plan, a map from inventory type to ids, by taking out every item that is still
 * referenced elsewhere. run first checks jobs, network mappings, monitoring and subclass-specific
 * rules inside one gr.read block, then, on the master tenant in multitenancy mode, checks every
 * tenant. The checks remove items by calling the abstract removeFromList with a localized reason,
 * so the caller's map is changed in place. A failure of a whole step is wrapped in
 * HypervisorDiscoveryServiceException, while a failure of one item or one tenant is logged and the
 * pass goes on.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.MonitoringServiceException;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesRequest;
import com.company.product.services.multitenancy.fencing.call.CheckTenantContainsReferencesResponse;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractFilterRemoveListOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    protected Alerter alerter;

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    protected NetworkMappingService networkMappingService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected MultitenancyFencingService multitenancyFencingService;

    @Autowired
    protected MonitoringService monitoringService;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected AlertTemplateService alertTemplateService;

    @Autowired
    protected MonitoringReportService monitoringReportService;

    /**
     * Non-tenant checks run first, so the tenant check receives a plan that has already been
     * pruned and sends fewer vids per tenant. The tenant check runs outside this read block and
     * opens its own read only around its removals.
     */
    public void run(Map<HasTypeId, Set<Long>> plannedForRemoval) throws HypervisorDiscoveryServiceException {
        try {
            gr.read(() -> filterRemoveListExceptTenant(plannedForRemoval));
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                removeReferenceByTenants(plannedForRemoval);
            }
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Steps run in a fixed order, and each sees the plan as pruned by the steps before it. The
     * monitoring step is a no-op unless a subclass overrides it.
     */
    private void filterRemoveListExceptTenant(Map<HasTypeId, Set<Long>> plannedForRemoval) throws HypervisorDiscoveryServiceException {
        try {
            removeReferencedByJobs(plannedForRemoval);
            removeReferencedByNetworkMappings(plannedForRemoval);
            removeReferencedByMonitoring(plannedForRemoval);
            removeAdditionalItems(plannedForRemoval);

        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * For each job, the loop tests every id still present in the live plan; the copy only supplies
     * the ids to walk. For example, with a plan of VM ids 1 and 2, if the first job references VM
     * 1, that vid is removed, and the next job is checked only for VM 2.
     */
    private void removeReferencedByJobs(Map<HasTypeId, Set<Long>> plannedForRemoval) throws JobExecutionStepServiceException {
        List<Job> jobs = gr.getAll(Job.class);
        // iterate over a copy because removeFromList may modify plannedForRemoval
        Map<HasTypeId, Set<Long>> copy = deepCopy(plannedForRemoval);
        for (Job job : jobs) {
            // check if plan is empty - save job requests and
            // breaks fast to not have to crawl all jobs when
            // there is nothing to do with them any meaning.
            if (isEmpty(plannedForRemoval)) {
                return;
            }
            for (Map.Entry<HasTypeId, Set<Long>> entry : copy.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                for (Long id : entry.getValue()) {
                    if (!plannedForRemoval.get(entry.getKey()).contains(id)) {
                        continue;
                    }
                    String vid;
                    try {
                        vid = InventoryTypeService.toVid(entry.getKey(), id);
                        CheckJobContainsReferencesRequest checkRequest = new CheckJobContainsReferencesRequest()
                                .setJob(job)
                                .setVid(vid)
                                .setIncludeCurrentInfo(true)
                                .setIncludeScheduleInfo(true)
                                .setFilter(Job.FILTER_TYPE.ALL)
                                .setCallback(null);
                        // A JobServiceException is logged per id and the next id is tried, while a
                        // JobExecutionStepServiceException from the step lookup below ends the
                        // whole step.
                        CheckJobContainsReferencesResponse checkResponse = jobService.checkJobContainsReferences(checkRequest);
                        if (checkResponse.isContainsReferences()) {
                            String reason = Lang.get("services.discovery.ict.reason1", job.getName(), StringUtils.join(checkResponse.getLocations(), ", "));
                            removeFromList(vid, plannedForRemoval, reason);
                        }
                    } catch (JobServiceException e) {
                        alerter.error(e);
                    }
                }
            }
            // Every source vid in the job's execution steps is passed to removeFromList, whether
            // or not the planned check above found a reference.
            List<String> stepsSourceVidList = jobExecutionStepService.getSourcesFromJobExecutionStepsForJob(job);
            for (String vid : stepsSourceVidList) {
                removeFromList(vid, plannedForRemoval, Lang.get("services.discovery.ict.reason2", job.getName()));
            }
        }
    }

    /**
     * Each tenant is asked about the whole current plan, and the vids it reports are removed with
     * a reason naming the tenant. A failure for one tenant is logged and the loop moves on to the
     * next.
     */
    private void removeReferenceByTenants(Map<HasTypeId, Set<Long>> plannedForRemoval) throws TenantServiceException {
        if (plannedForRemoval == null || plannedForRemoval.isEmpty()) {
            return;
        }
        List<Tenant> tenants = tenantService.getAllTenant(false);
        for (Tenant tenant : tenants) {
            // check if plan is empty - save tenant requests and
            // breaks fast to not have to crawl all tenants when
            // there is nothing to do with them any meaning.
            if (isEmpty(plannedForRemoval)) {
                return;
            }
            CheckTenantContainsReferencesResponse response;
            try {
                CheckTenantContainsReferencesRequest request = new CheckTenantContainsReferencesRequest()
                        .setTenant(tenant)
                        .setCheckVidList(plannedForRemoval);
                response = multitenancyFencingService.checkTenantContainsReferences(request);
                if (!response.getReferencedVids().isEmpty()) {
                    String reason = Lang.get("services.discovery.ict.reason6", tenant.getName(), StringUtils.join(response.getLocations(), ", "));
                    // Only the removals run inside a read block; the fencing call before it runs
                    // outside one.
                    gr.read(() -> {
                        for (String vid : response.getReferencedVids()) {
                            removeFromList(vid, plannedForRemoval, reason);
                        }
                    });
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Only entries whose type belongs to the NETWORK type class are checked. Each network that a
     * mapping refers to is removed with the same fixed reason, and a failure for one network is
     * logged before moving to the next.
     */
    private void removeReferencedByNetworkMappings(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // Remove all Networks which are referenced by any Network Mappings
        // iterate over a copy because removeFromList may modify plannedForRemoval
        Map<HasTypeId, Set<Long>> copy = deepCopy(plannedForRemoval);
        for (Map.Entry<HasTypeId, Set<Long>> entry : copy.entrySet()) {
            if (!InventoryTypeService.isTypeClass(entry.getKey(), InventoryTypeProvider.TYPE_CLASS.NETWORK)) {
                continue;
            }
            Set<Long> idList = entry.getValue();
            if (idList == null || idList.isEmpty()) {
                continue;
            }
            for (Long id : idList) {
                String networkVid = InventoryTypeService.toVid(entry.getKey(), id);
                try {
                    if (networkMappingService.containsReferencesTo(networkVid)) {
                        removeFromList(networkVid, plannedForRemoval, Lang.get("services.discovery.ict.reason3"));
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Default hook does nothing; subclasses may override it to keep items that monitoring refers
     * to.
     */
    protected void removeReferencedByMonitoring(Map<HasTypeId, Set<Long>> plannedForRemoval) throws MonitoringServiceException {
    }

    /**
     * Subclass hook for extra rules; it runs last inside the read block.
     */
    protected abstract void removeAdditionalItems(Map<HasTypeId, Set<Long>> plannedForRemoval);

    /**
     * Must take the item named by vid out of the plan. The reason is the localized message
     * explaining why it is kept.
     */
    protected abstract void removeFromList(String vid, Map<HasTypeId, Set<Long>> plannedForRemoval, String reason);

    /**
     * Copies the map and each id set while keeping null sets as null, so iterating the copy is not
     * disturbed by removals from the original. The keys are shared, not copied.
     */
    protected Map<HasTypeId, Set<Long>> deepCopy(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        if (plannedForRemoval == null) {
            return null;
        }
        Map<HasTypeId, Set<Long>> copy = new HashMap<>(plannedForRemoval.size());
        for (Map.Entry<HasTypeId, Set<Long>> entry : plannedForRemoval.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() == null ? null : new HashSet<>(entry.getValue()));
        }
        return copy;
    }

    /**
     * The plan counts as empty when the map is null or empty, or when every set in it is null or
     * empty. For example, a plan of VM mapped to an empty set and NETWORK mapped to null gives
     * true.
     */
    protected boolean isEmpty(Map<HasTypeId, Set<Long>> plannedForRemoval) {
        if (plannedForRemoval == null || plannedForRemoval.isEmpty()) {
            return true;
        }
        for (HasTypeId type : plannedForRemoval.keySet()) {
            Set<Long> items = plannedForRemoval.get(type);
            if (items != null && !items.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
