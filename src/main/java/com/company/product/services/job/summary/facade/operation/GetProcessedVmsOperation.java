/*
 * Builds a three-level report of jobs, then VMs, then individual runs, from every job execution
 * step that finished within the requested period or is still in a non-terminal state. Each step
 * passes through one callback that finds or creates its job entry and VM entry, then appends a run
 * record carrying states, timings, transfer sizes, transporter hosts and retention text. Hash maps
 * only deduplicate jobs, VMs, transporter hosts and retention renderings across steps. Output
 * order comes from the lists, which fill in the order the filtered, sorted steps arrive.
 */
package com.company.product.services.job.summary.facade.operation;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsRequest;
import com.company.product.api.services.job.summary.dto.GetProcessedVmsResponse;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetProcessedVmsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobSummaryService jobSummaryService;

    public GetProcessedVmsResponse run(GetProcessedVmsRequest request) {
        Filter filter = createFilter(request);

        // Lookup caches only: jobs are keyed by job id, VMs by job id plus source vid, and
        // transporter hosts by vid, so repeated steps reuse one entry each.
        Map<Long, GetProcessedVmsResponse.JobInfo> jobMap = new HashMap<>();
        Map<String, GetProcessedVmsResponse.VmInfo> vmMap = new HashMap<>();
        Map<String, GetProcessedVmsResponse.TransporterHostInfo> transporterMap = new HashMap<>();

        // Holds jobs in the order their first step is met, which follows the filter's sort on
        // started.
        final List<GetProcessedVmsResponse.JobInfo> jobList = new ArrayList<>();
        // Cache retention policy rendering for each job execution Id.
        Map<Long, String> jobExecutionIdToRetentionInfo = new HashMap<>();
        gr.iterateMultipleByFilter(JobExecutionStep.class, step -> {
            JobExecutionStep item = step;
            Job job = item.getJob();
            JobExecution jobExecution = item.getJobExecution();

            // Tested before load because load inserts into jobMap, so checking afterwards would
            // always report the job as known and it would never reach jobList.
            boolean newJob = !jobMap.containsKey(job.getId());
            GetProcessedVmsResponse.JobInfo jobInfo = load(job, jobMap);
            if (newJob) {
                jobList.add(jobInfo);
            }

            // Renders the retention text once per job execution even when that execution has many
            // steps, since rendering may read a schedule from the resolver.
            String retentionInfo = jobExecutionIdToRetentionInfo.get(jobExecution.getId());
            if(retentionInfo == null) {
                retentionInfo = jobSummaryService
                        .renderRetentionPolicy(jobExecution, job.getJobOptions());
                jobExecutionIdToRetentionInfo.put(jobExecution.getId(), retentionInfo);
            }

            // The key is the job id's digits directly followed by the source vid, so the same VM
            // processed by two jobs gets a separate VmInfo and run list under each job.
            String vmInJobKey = job.getId().toString()+item.getSourceVid();
            boolean newVm = !vmMap.containsKey(vmInJobKey);
            // Same check-then-load pattern as for jobs; a VM is attached to its job only on first
            // sight.
            GetProcessedVmsResponse.VmInfo vmInfo = load(item.getSourceVid(), vmMap, vmInJobKey);
            if (newVm)
                jobInfo.getVmInfoList().add(vmInfo);

            // Either vid may be null, in which case load returns null without touching the cache
            // and the run carries no host for that side.
            GetProcessedVmsResponse.TransporterHostInfo sourceTransporterInfo = load(item.getSourceTransporterHostVid(), transporterMap);
            GetProcessedVmsResponse.TransporterHostInfo targetTransporterInfo = load(item.getTargetTransporterHostVid(), transporterMap);

            // A null run count becomes 0 and a null full-backup flag becomes false, so these two
            // fields never hold null.
            GetProcessedVmsResponse.RunInfo runInfo = new GetProcessedVmsResponse.RunInfo(
                    InventoryTypeService.toVid(item),
                    DtoHelperService.convertTo(ApiConstants.JOB_EXECUTION_STEP_STATE.class, item.getState()),
                    DtoHelperService.convertTo(ApiConstants.JOB_EXECUTION_STATE.class, jobExecution.getState()),
                    item.getStarted(),
                    item.getFinished(),
                    item.getRunCount() == null ? 0 : item.getRunCount(),
                    item.getDataTransferred(),
                    item.getDataTransferredUncompressed(),
                    item.getDataTransferredLastRetry(),
                    item.getDataTransferredUncompressedLastRetry(),
                    DtoHelperService.convertTo(ApiConstants.TRANSPORTER_MODE.class, item.getTransporterModes()),
                    item.getScheduleId(),
                    jobExecution.getSummary().getScheduleName(),
                    Boolean.TRUE.equals(item.getFullBackup()),
                    sourceTransporterInfo,
                    targetTransporterInfo,
                    retentionInfo
            );

            vmInfo.getRunInfoList().add(runInfo);
        }, filter);

        return new GetProcessedVmsResponse(jobList);
    }

    /**
     * Creates the job entry on first request with an empty VM list that later steps fill, and
     * stores it under the job id.
     */
    private static GetProcessedVmsResponse.JobInfo load(Job job, Map<Long, GetProcessedVmsResponse.JobInfo> jobMap) {
        GetProcessedVmsResponse.JobInfo jobInfo = jobMap.get(job.getId());
        if (jobInfo == null) {
            jobInfo = new GetProcessedVmsResponse.JobInfo(InventoryTypeService.toVid(job), job.getName(),
                    DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, job.getType()),
                    new ArrayList<>());
            jobMap.put(job.getId(), jobInfo);
        }
        return jobInfo;
    }

    /**
     * On a cache miss, resolves the VM from inventory for its name; if nothing is found, the
     * localized common.na text is used instead.
     */
    private GetProcessedVmsResponse.VmInfo load(String vid, Map<String, GetProcessedVmsResponse.VmInfo> vmMap, String vmInJobKey) {
        GetProcessedVmsResponse.VmInfo vmInfo = vmMap.get(vmInJobKey);
        if (vmInfo == null) {
            Identifiable vm = (Identifiable) InventoryUtils.get(gr, vid);
            List<GetProcessedVmsResponse.RunInfo> runList = new ArrayList<>();
            vmInfo = new GetProcessedVmsResponse.VmInfo(vid, vm == null ? Lang.get("common.na") : vm.getName(), runList);
            vmMap.put(vmInJobKey, vmInfo);
        }
        return vmInfo;
    }

    private GetProcessedVmsResponse.TransporterHostInfo load(@N String vid, Map<String, GetProcessedVmsResponse.TransporterHostInfo> transporterMap) {
        // A null vid short-circuits both the lookup and the creation below, giving null.
        GetProcessedVmsResponse.TransporterHostInfo info = vid != null ? transporterMap.get(vid) : null;
        if (info == null && vid != null) {
            Identifiable transporterHost = (Identifiable) InventoryUtils.get(gr, vid);
            transporterMap.put(vid, info = new GetProcessedVmsResponse.TransporterHostInfo(vid, transporterHost == null ? Lang.get("common.na") : transporterHost.getName()));
        }
        return info;
    }

    /**
     * The period is counted back from the current time, so a request for 60 minutes matches steps
     * finished at or after one hour ago, plus any step still in a non-terminal state regardless of
     * age.
     */
    private static Filter createFilter(GetProcessedVmsRequest request) {
        int minutes = request.getPeriodMinutes();
        DateTime dateStart = DateTime.now().minusMinutes(minutes);
        List<FilterCriterion> criteria = CollectionUtils.arl(
                new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(
                        new FilterCriterion().setName("finished").setType(FilterCriterion.TYPE.GTE).setValue(dateStart),
                        new FilterCriterion().setName("state").setType(FilterCriterion.TYPE.IN).setValues(Arrays.asList(JobExecutionStep.STATE.getNonTerminalStates()))
                )
        );
        // Sets an unlimited count and sorts on started, the order in which the callback receives
        // steps.
        return Filter.create().setUseUnlimitedCount(true).withSort("started", false).setCriteria(criteria);
    }
}
