/*
 * Saves re-IP rules and answers questions about them: it creates or updates a rule from a request,
 * checks whether jobs block the rule's removal, removes it, and gathers the distinct rules that a
 * set of jobs refers to. Data access goes through the injected resolver, and dependency checks go
 * through the job service. Each public method wraps any Throwable it catches in a
 * ReIpServiceException, so callers deal with a single checked type.
 */
package com.company.product.services.job.reip.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.reip.core.call.SaveReIpRuleRequest;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReIpService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobService jobService;

    /**
     * When the request id is not a valid id, a new rule is built; otherwise the stored rule with
     * that id is loaded. All eight network fields are then overwritten from the request. The added
     * time is set only on creation, while updated is set on every save. Both use the same instant,
     * so a new rule has equal added and updated values.
     */
    public Long save(final SaveReIpRuleRequest request) throws ReIpServiceException {
        try {
            // One-element array because the lambda can only capture effectively final locals; it
            // carries the saved id out of the write block.
            final Long[] result = new Long[1];
            gr.write(() -> {
                boolean isNew = !ValidationUtils.isValidId(request.getId());

                ReIpRule rule = isNew ? new ReIpRule() : gr.get(ReIpRule.class, request.getId());

                rule.setSourceIp(request.getSourceIp())
                        .setSourceSubnetMask(request.getSourceSubnetMask())
                        .setTargetIp(request.getTargetIp())
                        .setTargetSubnetMask(request.getTargetSubnetMask())
                        .setDefaultGateway(request.getDefaultGateway())
                        .setPrimaryDns(request.getPrimaryDns())
                        .setSecondaryDns(request.getSecondaryDns())
                        .setDnsSuffix(request.getDnsSuffix());

                DateTime now = DatetimeUtils.getCurrentDatetime();
                if (isNew) {
                    rule.setAdded(now);
                }
                rule.setUpdated(now);

                gr.save(rule);
                // Read after save so a new rule returns the id it was given while being saved.
                result[0] = rule.getId();
            });

            return result[0];
        } catch (Throwable t) {
            throw new ReIpServiceException(t);
        }
    }

    public OperationCheckResponse canRemove(final ReIpRule rule) throws ReIpServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(rule, Job.FILTER_TYPE.SOURCES));
            // The third argument is true only when the job service, queried with the sources
            // filter, reports no blocking jobs; those jobs are also passed back so the caller can
            // see what stands in the way.
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty());
        } catch (Throwable t) {
            throw new ReIpServiceException(t);
        }
    }

    public void remove(final ReIpRule rule) throws ReIpServiceException {
        try {
            gr.remove(new Identifiable[]{rule});
        } catch (Throwable t) {
            throw new ReIpServiceException(t);
        }
    }

    /**
     * Read-only transaction; noRollbackFor on Throwable keeps a failure from marking it for
     * rollback. Rules are keyed by id, so two jobs listing the same rule yield one entry, and the
     * list order follows the HashMap, not the jobs.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<ReIpRule> collectReipRulesFromJobs(Long[] jobIds) throws ReIpServiceException {
        try {
            Map<Long, ReIpRule> reipRuleMap = new HashMap<>();

            List<Job> jobs = gr.get(Job.class, jobIds);

            for (Job job : jobs) {
                // Jobs in NEVER mode contribute no rules even if they still list rule vids.
                if (JobOptions.RE_IP_MODE.NEVER.equals(job.getJobOptions().getReIpMode())) {
                    continue;
                }

                List<String> reipRuleVidList = job.getJobOptions().getReIpRuleVidList();
                if (reipRuleVidList == null || reipRuleVidList.isEmpty()) {
                    continue;
                }

                for (String reipRuleVid : reipRuleVidList) {
                    ReIpRule reipRule = (ReIpRule) InventoryUtils.get(gr, reipRuleVid);
                    // Vids that resolve to null are skipped, and when two vids resolve to the same
                    // id the first one found is kept.
                    if (reipRule == null || reipRuleMap.containsKey(reipRule.getId())) {
                        continue;
                    }

                    reipRuleMap.put(reipRule.getId(), reipRule);
                }
            }

            return new ArrayList<>(reipRuleMap.values());
        } catch (Throwable t) {
            throw new ReIpServiceException(t);
        }
    }
}
