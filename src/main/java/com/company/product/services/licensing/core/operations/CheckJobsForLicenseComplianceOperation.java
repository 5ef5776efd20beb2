/*
 * Runs one license-compliance scan over every job in a tenant's licensing state, then raises hard
 * alarms for the jobs whose limits end up violated. While holding a lock on the state object, it
 * resets usage, checks the jobs that were not offending, and then checks the jobs that already
 * were. Each non-null status is collected by job id in the order the jobs were checked. After the
 * lock is released, the old limit-violation alarms are dismissed and new ones are built from the
 * collected statuses.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.events.LimitViolationHardAlarm;
import com.company.product.services.licensing.events.LimitVmProtectedViolationHardAlarm;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.multitenancy.util.TenantLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Scans all jobs for license compliance and raises limit violation alarms.
 */
@Component
public class CheckJobsForLicenseComplianceOperation extends AbstractLicensingOperation {

    /**
     * Checks a single job by id against the shared state; a null result means that job gets no
     * entry in the scan result.
     */
    @Autowired
    private CheckJobForLicenseComplianceOperation checkJobForLicenseComplianceOperation;

    public void run(TenantLocal<LicensingState> state) throws LicensingServiceException {
        checkAllJobsLicenseCompliance(state);
    }

    /**
     * Check license-compliance of all jobs.
     */
    private void checkAllJobsLicenseCompliance(TenantLocal<LicensingState> state) throws LicensingServiceException {
        try {
            alerter.l7info("services.licensing.scan.start");
            long start = System.currentTimeMillis();

            // Insertion order is kept, so violators appear in alarms in check order: name order
            // for non-offending jobs, then the previously offending jobs.
            Map<Long, Pair<Job, LicensingJobStatus>> scanResult = new LinkedHashMap<>(5);

            // Locking the TenantLocal instance keeps the reset and all checks together as one unit
            // against any other code that locks the same object. An uninitialised state returns
            // here, so neither the done message nor any alarm change happens.
            synchronized (state) {

                // Best to check if really initialised!
                if (state.get() == null) {
                    return;
                }

                // Sorting by name makes the check order, and so the order of the collected
                // results, predictable.
                List<Job> jobs = gr.getAllSortedByName(Job.class);

                List<Job> alreadyOffendingJobs = new ArrayList<>(4);

                // This runs before any job is checked, so every check in this pass comes after the
                // reset.
                resetUsageInfoState(jobs);

                // Jobs already in offending state are checked after all other jobs.
                for (Job job : jobs) {
                    try {
                        // The status left by earlier checks decides only the order of checking. A
                        // null status counts as not offending.
                        LicensingJobStatus status = licensingJobStatusService.getFor(job);
                        if (status != null && status.isInOffendingState()) {
                            alreadyOffendingJobs.add(job);
                        } else {
                            LicensingJobStatus result = checkJobForLicenseComplianceOperation.checkJob(job.getId(), state);
                            if (result != null) {
                                scanResult.put(job.getId(), new ImmutablePair<>(job, result));
                            }
                        }
                    } catch (Throwable t) { // Do not break the scan
                        // Catching each job on its own keeps one failure from stopping the scan.
                        // The failed job has no scan entry and so raises no alarm.
                        alerter.error(t);
                    }
                }

                // The jobs that were already offending are checked last, after every other job has
                // been checked against the same state.
                for (Job job : alreadyOffendingJobs) {
                    try {
                        LicensingJobStatus result = checkJobForLicenseComplianceOperation.checkJob(job.getId(), state);
                        if (result != null) {
                            scanResult.put(job.getId(), new ImmutablePair<>(job, result));
                        }
                    } catch (Throwable t) { // Do not break the scan
                        alerter.error(t);
                    }
                }

            }

            // runs outside the lock
            generatePostScanAlarms(scanResult, state);

            // The elapsed milliseconds also include the time spent waiting for the lock and
            // generating alarms.
            alerter.l7info("services.licensing.scan.done", System.currentTimeMillis() - start);

        } catch (Throwable t) {
            // Everything is wrapped here, including Errors, any failure in resetAllJobStates, and
            // any failure in alarm generation.
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Only VIOLATED_DISABLED counts as a violation. For example, under a workload license, one
     * real-time-replication job and one other job with a violated VM state give two alarms:
     * WORKLOAD_FOR_RTR with the first job and WORKLOAD with the second.
     */
    private void generatePostScanAlarms(Map<Long, Pair<Job, LicensingJobStatus>> scanResult, TenantLocal<LicensingState> state) {

        Map<AllocationInfo.UNIT_TYPE, List<Job>> violatorsPerUnitType = new HashMap<AllocationInfo.UNIT_TYPE, List<Job>>();

        // One shared factory gives each unit type its own new list the first time that type is
        // seen.
        Function<? super AllocationInfo.UNIT_TYPE, ? extends List<Job>> function = (Function<AllocationInfo.UNIT_TYPE, List<Job>>) unit_type -> new ArrayList<>();

        // The set drops a job added twice and keeps first-seen order. Only the non-workload branch
        // fills it.
        Set<Job> limitProtectedVmCountViolators = new LinkedHashSet<>(3);

        // Dismiss existing limit violation alarms
        alerter.dismissAlarmsWithName(LimitViolationHardAlarm.LIC6_UNIT_TYPE_TO_EVENT_NAME.values().toArray(new String[0]));

        // Workload licenses look only at the VM state; socket and protected-VM states are ignored
        // here.
        if (state.get().isWorkloadLicense()) {
            Job.TYPE jobType = null;
            for (Pair<Job, LicensingJobStatus> data : scanResult.values()) {
                if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(data.getTwo().getVmState())) {
                    // A null job has a null type, so it falls into WORKLOAD and is added to that
                    // list as null.
                    jobType = (data.getOne() != null) ? data.getOne().getType() : null;
                    violatorsPerUnitType.computeIfAbsent((jobType == Job.TYPE.REAL_TIME_REPLICATION) ? AllocationInfo.UNIT_TYPE.WORKLOAD_FOR_RTR : AllocationInfo.UNIT_TYPE.WORKLOAD, function).add(data.getOne());
                }
            }
        } else {
            // Fetched once per run, and then looked up per job by hypervisor type.
            IntegrationHolder<LicensingIntegration> integrationHolder = integrationLocatorService.getIntegrations(LicensingIntegration.class);

            for (Pair<Job, LicensingJobStatus> data : scanResult.values()) {
                LicensingJobStatus jobStatus = data.getTwo();
                Job job = data.getOne();
                // The three checks are independent, so one job can appear in the socket,
                // protected-VM and VM groups at once.
                if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(jobStatus.getSocketState())) {
                    violatorsPerUnitType.computeIfAbsent((job.getType() == Job.TYPE.REAL_TIME_REPLICATION) ? AllocationInfo.UNIT_TYPE.SOCKET_FOR_RTR : AllocationInfo.UNIT_TYPE.SOCKET, function).add(job);
                }
                if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(data.getTwo().getProtectedVmState())) {
                    limitProtectedVmCountViolators.add(data.getOne());
                }
                if (LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED.equals(jobStatus.getVmState())) {
                    // The integration for the job's hypervisor type picks the unit type for
                    // non-RTR jobs. The lookup also runs for RTR jobs, even though its result is
                    // not used for them.
                    AllocationInfo.UNIT_TYPE unitType = integrationHolder.get(job.getHvType()).getAllocationUnitType();
                    violatorsPerUnitType.computeIfAbsent((job.getType() == Job.TYPE.REAL_TIME_REPLICATION) ? AllocationInfo.UNIT_TYPE.VM_FOR_RTR : unitType, function).add(job);
                }
            }
        }

        // One alarm is raised per unit type. HashMap iteration leaves the order of the alarms
        // undefined.
        for (AllocationInfo.UNIT_TYPE unitType : violatorsPerUnitType.keySet()) {
            List<Job> jobs = violatorsPerUnitType.get(unitType);
            if (jobs != null && !jobs.isEmpty())
                alerter.alarmError(EventConstants.SOURCE.LICENSING, new LimitViolationHardAlarm(jobs, unitType, brandingResolver.getProductSalesEmail()));
        }

        // All protected-VM violators go into a single alarm rather than one alarm per unit type.
        if (!limitProtectedVmCountViolators.isEmpty()) {
            alerter.alarmError(EventConstants.SOURCE.LICENSING, new LimitVmProtectedViolationHardAlarm(new ArrayList<>(limitProtectedVmCountViolators)));
        }
    }

    /**
     * Prepares data prior to the actual scan of the jobs.
     *
     * @param jobs this list of jobs to be scanned
     */
    private void resetUsageInfoState(List<Job> jobs) {
        // This call sits outside the try, so a failure here aborts the whole scan. A failure in
        // updateJobUsage, by contrast, is logged and the scan continues.
        licensedUnitsManagementService.resetAllJobStates();
        try {
            updateJobUsage(jobs);
        } catch (Throwable t) { // we do not break the scan.
            alerter.error(t);
        }
    }

}
