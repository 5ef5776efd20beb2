/*
 * Decides whether a job may run under the current licensing state, then applies that decision. For
 * replication, backup, file-level and real-time replication jobs, checkJob first loads or creates
 * the job's stored limit status. The licensing integration for the job's hypervisor type then
 * evaluates the job against the license unit limits, and the status gets the returned states and
 * violation dates before it is saved; a terminal status makes the job unlicensed. A chain of
 * feature checks follows and stops at the first failure; some checks only read a licensing
 * property, while others also inspect the job's schedules, policy rules or options. The result is
 * passed to the job service, raises or dismisses a license-changed alarm, may stop a running
 * real-time replication, and is returned with any item lists the usage check reported.
 */
package com.company.product.services.licensing.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.PROPERTY_CLASS;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.licensing.core.call.CheckJobRequest;
import com.company.product.services.licensing.core.call.JobCheckResponse;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.events.LicenseHasChangedAlarm;
import com.company.product.services.licensing.jobStatus.LicensingJobStatusService;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service whose only public entry point is checkJob; every other method is a private helper
 * that checkJob calls in a fixed order.
 */
@Service
public class JobCheckerService {

    /**
     * Used both to read job facts (direct-connect transporters, immutable lock use) and to record
     * the final licensed flag through license().
     */
    @Autowired
    private JobService jobService;
    /**
     * Loads and persists the per-job LicensingJobStatus that carries the three limit states and
     * their violation dates from one check to the next.
     */
    @Autowired
    private LicensingJobStatusService licensingJobStatusService;
    /**
     * Licensing-specific alerter chosen by qualifier; it receives the info message for a failed
     * feature check, logged errors, and the license-changed alarm.
     */
    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;
    /**
     * Supplies the LicensingIntegration registered for a hypervisor type; a job whose type has
     * none ends up with a null integration.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    /**
     * Used by the trigger, policy and storage snapshot checks through read and reattach before
     * they inspect the job's schedules, policy rules or options.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Passed into LicenseHasChangedAlarm whenever that alarm is raised.
     */
    @Autowired
    protected BrandingResolver brandingResolver;
    /**
     * Stops a running real-time replication job that has just become unlicensed.
     */
    @Autowired
    private JobExecutionService jobExecutionService;

    /**
     * Checks the job state and return the result
     *
     * @param request call parameters
     */
    public JobCheckResponse checkJob(CheckJobRequest request) throws LicensingServiceException {
        // Every failure inside, such as a missing integration or an unsupported job type, surfaces
        // as LicensingServiceException; only saving the status and applying the licence have their
        // own catch blocks, which log and continue.
        try {
            final Job job = request.getJob();
            LicensingState state = request.getState();

            // a job is allowed by default
            boolean isLicensed = true;
            // Set only by the feature checks below, never by the unit-limit check, and it alone
            // decides whether the license-changed alarm is raised.
            boolean someFeaturesAreNotLicensed = false;
            // This and status stay null for job types that skip the unit check, which produces a
            // response with a null status and null item lists.
            CheckLimitedItemUsageResponse checkLimitedItemUsageResponse = null;
            LicensingJobStatus status = null;
            IntegrationHolder<LicensingIntegration> integrationHolder =  integrationLocatorService.getIntegrations(LicensingIntegration.class);
            // Null when no integration is registered for the job's hypervisor type;
            // checkLicensedUnits then throws, while the hypervisor and inventory checks treat the
            // job as supported.
            LicensingIntegration licensingIntegration = integrationHolder.exists(job.getHvType()) ? integrationHolder.get(job.getHvType()) : null;

            // Only these four job types are checked against unit limits; every other type goes
            // straight to the feature checks.
            if (job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.BACKUP || job.getType() == Job.TYPE.FILE_LEVEL || job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                status = licensingJobStatusService.getFor(job);
                // A job checked for the first time starts with all three limits NORMAL and no
                // violation dates, so its first non-NORMAL result is stamped with the current
                // time.
                if (status == null) {
                    status = new LicensingJobStatus()
                            .setJobId(job.getId())
                            .setSocketState(LicensingJobStatus.LIMIT_STATE.NORMAL)
                            .setProtectedVmState(LicensingJobStatus.LIMIT_STATE.NORMAL)
                            .setVmState(LicensingJobStatus.LIMIT_STATE.NORMAL);
                }
                // check state and fill status
                checkLimitedItemUsageResponse = checkLicensedUnits(job, state, licensingIntegration, status, request.getGlobalSocketLimit(), request.getGlobalSocketLimitForRtr());
                // allow the job depending on the returned state
                if (status.reachedTerminalState()) {
                    // Reaching a terminal limit state makes every later check skip, but
                    // someFeaturesAreNotLicensed stays false, so the alarm is dismissed rather
                    // than raised.
                    isLicensed = false;
                }
                // A failed save is only logged and does not change the decision; the updated
                // status object is still returned in the response.
                try {
                    licensingJobStatusService.saveStatus(status);
                }catch (Throwable t){
                    alerter.error(t);
                }
            }
            // check job type
            if (isLicensed && !isJobTypeLicensed(job, state)) {
                alerter.l7info(Options.prefixedBy(job), "services.licensing.job.type.disabled");
                isLicensed = false;
                someFeaturesAreNotLicensed = true;
            }

            // check job hypervisor type
            if (isLicensed && !isJobHvTypeLicensed(job, state, licensingIntegration)) {
                alerter.l7info(Options.prefixedBy(job), "services.licensing.job.hypervisor.type.disabled");
                isLicensed = false;
                someFeaturesAreNotLicensed = true;
            }

            // check inventory
            if (isLicensed && !isJobInventoryLicensed(job, state, licensingIntegration)) {
                alerter.l7info(Options.prefixedBy(job), "services.licensing.job.inventory.type.disabled");
                isLicensed = false;
                someFeaturesAreNotLicensed = true;
            }

            if (isLicensed && !isJobTriggerSchedulingLicensed(job, state)) {
                alerter.l7info(Options.prefixedBy(job), "services.licensing.job.trigger.schedule.disabled");
                isLicensed = false;
                someFeaturesAreNotLicensed = true;
            }

            if (isLicensed && !isJobPolicyLicensed(job, state)) {
                alerter.l7info(Options.prefixedBy(job), "services.licensing.job.policy.disabled");
                isLicensed = false;
                someFeaturesAreNotLicensed = true;
            }

            if (isLicensed && !isJobBackupFromStorageSnapshotLicensed(job, state)) {
                alerter.l7info(Options.prefixedBy(job), "services.licensing.job.backup.from.storage.snapshot.disabled");
                isLicensed = false;
                someFeaturesAreNotLicensed = true;
            }
            // Direct-connect licensing is consulted only when the job has such a transporter; the
            // mothership check below likewise needs an active one.
            if (isLicensed && jobService.hasDirectConnectTransporter(job) && !isDirectConnectLicensed(state)) {
                alerter.l7info(Options.prefixedBy(job), "services.licensing.job.direct.connect.disabled");
                isLicensed = false;
                someFeaturesAreNotLicensed = true;
            }
            if (isLicensed && jobService.hasActiveDirectConnectTransporter(job) && !isCallToMotherShipLicensed(state)) {
                alerter.l7info(Options.prefixedBy(job), "services.licensing.job.call.to.mothership.disabled");
                isLicensed = false;
                someFeaturesAreNotLicensed = true;
            }
            if (isLicensed && !isJobUseImmutableLockLocalRepoLicensed(job, state)) {
                alerter.l7info(Options.prefixedBy(job), "services.licensing.job.immutable.lock.local.repo.disabled");
                isLicensed = false;
                someFeaturesAreNotLicensed = true;
            }

            // The alarm is raised only for a failed feature check outside limited mode; in every
            // other case, passing included, any earlier alarm of this kind for the job is
            // dismissed.
            if (someFeaturesAreNotLicensed && !state.isLimitedMode()) {
                alerter.alarmError(EventConstants.SOURCE.LICENSING, new LicenseHasChangedAlarm(job, brandingResolver));
            } else {
                alerter.dismissAlarmsWithName(job, LicenseHasChangedAlarm.class);
            }
            try {
                // The decision is applied before any real-time replication stop, and an exception
                // from either is logged without preventing the response.
                jobService.license(job, isLicensed);
                // A running real-time replication is stopped at once with stop type ALL and the
                // invalid-license reason; other unlicensed jobs are only marked through license().
                if(!isLicensed && job.getType() == Job.TYPE.REAL_TIME_REPLICATION && job.getStatus() == Job.STATUS.RUNNING){
                    alerter.l7warn("service.realtime.replication.change.license", job.getName(), isLicensed);
                    jobExecutionService.stopJob(job, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.REAL_TIME_STOP_INVALID_LICENSE, Lang.get("service.realtime.replication.change.license", job.getName(), isLicensed));
                }
            }catch (Throwable t){
                alerter.error(t);
            }
            // The item lists are copied from the usage response in this order: hosts, VMs, EC2
            // instances, physical servers, workstations, Office 365 users, Oracle database
            // servers, NAS.
            JobCheckResponse response= checkLimitedItemUsageResponse == null ? new JobCheckResponse(isLicensed, status, null, null, null, null, null, null, null, null
            ) :
                new JobCheckResponse(isLicensed, status, checkLimitedItemUsageResponse.getHostList(), checkLimitedItemUsageResponse.getVmList(),
                        checkLimitedItemUsageResponse.getEc2InstanceList(), checkLimitedItemUsageResponse.getPhysicalServerList(), checkLimitedItemUsageResponse.getPhysicalWorkstationList(),
                        checkLimitedItemUsageResponse.getOffice365UserList(), checkLimitedItemUsageResponse.getOracleDatabaseServerList(), checkLimitedItemUsageResponse.getNasList());
            return response;
        } catch (Throwable t) {
            // Wraps the original Throwable, so errors such as FeatureNotSupportedException reach
            // callers only as the cause.
            throw new LicensingServiceException(t);
        }
    }

    /**
     * Builds one request holding every limit from the licensing state plus the job's previous
     * limit states and violation dates, and lets the integration evaluate it. The returned states
     * are folded back into status, which is changed in place for the caller to save.
     */
    private CheckLimitedItemUsageResponse checkLicensedUnits(Job job, LicensingState state, LicensingIntegration licensingIntegration, LicensingJobStatus status, Integer globalSocketLimit, Integer globalSocketLimitForRtr) throws LicensingIntegrationException {
        if (licensingIntegration == null) {
            throw new FeatureNotSupportedException("License integration cannot be empty");
        }
        // Captured once, so the request and any new violation dates share the same instant.
        DateTime now = DatetimeUtils.getCurrentDatetime();

        // True only for a socket-limited license on a non-master tenant in multitenancy mode;
        // protected VM limits, normal and real-time, are sent only then and are null otherwise.
        boolean isSocketLimitModeTenant = LicensingConstants.LIMIT_MODE.SOCKET.equals(state.getLicenseUnitLimitType()) && MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant();

        CheckLimitedItemUsageRequest checkLimitedItemUsageRequest = new CheckLimitedItemUsageRequest()
                .setJob(job)
                .setWorkloadLicense(state.isWorkloadLicense())
                .setLimitMode(state.getLicenseUnitLimitType())
                .setSocketLimit(state.getLicenseSocketLimitValue())
                .setProtectedVmLimit(isSocketLimitModeTenant ? state.getProtectedVmsLimitValue() : null)
                .setVmLimit(state.getLicenseVmLimitValue())
                .setEc2InstanceLimit(state.getLicenseEc2InstanceUnitLimitValue())
                .setPhysicalServerLimit(state.getLicensePhysicalServerUnitLimitValue())
                .setPhysicalWorkstationLimit(state.getLicensePhysicalWorkstationUnitLimitValue())
                .setOffice365UserLimit(state.getLicenseOffice365UserUnitLimitValue())
                .setOracleDatabaseLimit(state.getLicenseOracleDatabaseUnitLimitValue())
                .setGlobalSocketLimit(globalSocketLimit)
                .setNasSizeLimit(state.getLicenseNasUnitLimitValue())
                .setSocketState(status.getSocketState())
                .setSocketViolationDate(status.getSocketViolationDate())
                .setVmState(status.getVmState())
                .setVmViolationDate(status.getVmViolationDate())
                .setProtectedVmState(status.getProtectedVmState())
                .setProtectedVmViolationDate(status.getProtectedVmViolationDate())
                .setNow(now)
                .setVmLimitForRtr(state.getLicenseVmLimitValueForRtr())
                .setSocketLimitForRtr(state.getLicenseSocketLimitValueForRtr())
                .setGlobalSocketLimitForRtr(globalSocketLimitForRtr)
                .setProtectedVmLimitForRtr(isSocketLimitModeTenant ? state.getProtectedVmsLimitValueForRtr() : null);

        // The integration evaluates the usage; this method reads only the three states from its
        // answer, and checkJob copies its item lists into the response.
        CheckLimitedItemUsageResponse checkLimitedItemUsageResponse = licensingIntegration.checkLimitedItemUsage(checkLimitedItemUsageRequest);

        // A null state in the response leaves that limit's status untouched. For example, if the
        // previous state was NORMAL and the new one is some other state S, the date becomes now;
        // if the next check still returns S, the earlier date is kept. A return to NORMAL clears
        // the date to null, and a move between two non-NORMAL states restamps it with now.
        if (checkLimitedItemUsageResponse.getVmState() != null) {
            // check if state has changed and update violationDate accordingly
            boolean hasChangeState = checkLimitedItemUsageResponse.getVmState() != status.getVmState();
            DateTime vmViolationDate = checkLimitedItemUsageResponse.getVmState() == LicensingJobStatus.LIMIT_STATE.NORMAL ? null : (hasChangeState ? now : status.getVmViolationDate());
            status.setVmState(checkLimitedItemUsageResponse.getVmState()).setVmViolationDate(vmViolationDate);
        }
        // Same rule as for the VM state, applied to the socket limit.
        if (checkLimitedItemUsageResponse.getSocketState() != null) {
            // check if state has changed and update violationDate accordingly
            boolean hasChangeState = checkLimitedItemUsageResponse.getSocketState() != status.getSocketState();
            DateTime socketViolationDate = checkLimitedItemUsageResponse.getSocketState() == LicensingJobStatus.LIMIT_STATE.NORMAL ? null : (hasChangeState ? now : status.getSocketViolationDate());
            status.setSocketState(checkLimitedItemUsageResponse.getSocketState()).setSocketViolationDate(socketViolationDate);
        }
        // Same rule again for the protected VM limit, which the request only bounds for
        // socket-limited tenants.
        if (checkLimitedItemUsageResponse.getProtectedVmState() != null) {
            // check if state has changed and update violationDate accordingly
            boolean hasChangeState = checkLimitedItemUsageResponse.getProtectedVmState() != status.getProtectedVmState();
            DateTime protectedVmViolationDate = checkLimitedItemUsageResponse.getProtectedVmState() == LicensingJobStatus.LIMIT_STATE.NORMAL ? null : (hasChangeState ? now : status.getProtectedVmViolationDate());
            status.setProtectedVmState(checkLimitedItemUsageResponse.getProtectedVmState()).setProtectedVmViolationDate(protectedVmViolationDate);
        }
        return checkLimitedItemUsageResponse;
    }


    /**
     * Check if the job type is licensed
     *
     * @param job   to be checked
     * @param state current state
     * @return true if job is licensed
     */
    private boolean isJobTypeLicensed(final Job job, final LicensingState state) {
        // Maps the job type to the one licence property that allows creating that kind of job.
        // BACKUP_COPY and RECOVERY_VMS_FROM_TAPE choose between two properties by target storage
        // type.
        final PROPERTY property;
        switch (job.getType()) {
            case REPLICATION:
                property = PROPERTY.JOB_CAN_CREATE_REPLICATION;
                break;
            case REAL_TIME_REPLICATION:
                property = PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION;
                break;
            case FILE_LEVEL:
            case BACKUP:
                property = PROPERTY.JOB_CAN_CREATE_BACKUP;
                break;
            case RECOVERY_VMS:
            case RECOVERY_ORACLE_DATABASE:
                property = PROPERTY.JOB_CAN_CREATE_RECOVERY;
                break;
            case BACKUP_COPY:
                // For example, a BACKUP_COPY whose target storage type is TAPE needs
                // JOB_CAN_CREATE_TAPE instead of JOB_CAN_CREATE_BACKUP_COPY.
                property = (Job.TARGET_STORAGE_TYPE.TAPE == job.getTargetStorageType() ? PROPERTY.JOB_CAN_CREATE_TAPE : PROPERTY.JOB_CAN_CREATE_BACKUP_COPY);
                break;
            case FLASH_BOOT:
                property = PROPERTY.JOB_CAN_CREATE_FLASH_VM_BOOT;
                break;
            case REPLICA_FAILOVER:
            case REPLICA_FAILBACK:
                property = PROPERTY.JOB_CAN_CREATE_REPLICA_FAILOVER;
                break;
            case REAL_TIME_REPLICA_FAILOVER:
                property = PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICA_FAILOVER;
                break;
            case SITE_RECOVERY:
                property = PROPERTY.JOB_CAN_CREATE_SITE_RECOVERY;
                break;
            case RECOVERY_VMS_FROM_TAPE:
                property = (Job.TARGET_STORAGE_TYPE.NEW_VM == job.getTargetStorageType() ? PROPERTY.JOB_CAN_CREATE_TAPE_RECOVERY_VM : PROPERTY.JOB_CAN_CREATE_TAPE);
                break;
            case RECOVERY_BACKUPS_FROM_TAPE:
                property = PROPERTY.JOB_CAN_CREATE_TAPE;
                break;
            // Any other job type throws, and checkJob turns that into LicensingServiceException
            // rather than a false result.
            default:
                throw new FeatureNotSupportedException("job type not supported: " + job.getType());
        }
        // Called with true as the second argument; the job type counts as licensed only when the
        // returned Boolean is non-null and true.
        final Boolean value = state.getProperty(property, true);
        return (value != null && value);
    }

    /**
     * Check if the job inventory is licensed
     *
     * @param job   to be checked
     * @param state current state
     * @return true if job is licensed
     */
    private boolean isJobInventoryLicensed(final Job job, final LicensingState state, final LicensingIntegration licensingIntegration) {
        // Backup copy jobs pass without a lookup. Other jobs ask the integration for its
        // JOB_CAN_CREATE_FOR_HYPERVISOR property and pass when there is no integration, no such
        // property, or the property reads true.
        if (job.getType().equals(Job.TYPE.BACKUP_COPY // a backup copy can handle any inventory
        )) {
            return true;
        }
        PROPERTY property = null;
        if (licensingIntegration != null) {
            property = licensingIntegration.getSpecificProperty(PROPERTY_CLASS.JOB_CAN_CREATE_FOR_HYPERVISOR);
        }
        boolean supported = true; // by default is supported
        if (property != null) {
            final Boolean value = state.getProperty(property, true);
            supported = (value != null && value);
        }
        return supported;
    }

    /**
     * Check if the job hypervisor type is licensed
     *
     * @param job   to be checked
     * @param state current state
     * @return true if job is licensed
     */
    private boolean isJobHvTypeLicensed(final Job job, final LicensingState state, final LicensingIntegration licensingIntegration) {
        // Backup copy jobs pass without a lookup. Other jobs pass unless the integration names a
        // JOB_CAN_CREATE_FOR_HYPERVISOR property whose value is null or false.
        if (job.getType().equals(Job.TYPE.BACKUP_COPY // a backup copy can handle any inventory
        )) {
            return true;
        }
        PROPERTY property = null;
        if (licensingIntegration != null) {
            property = licensingIntegration.getSpecificProperty(PROPERTY_CLASS.JOB_CAN_CREATE_FOR_HYPERVISOR);
        }
        boolean supported = true; // by default is supported
        if (property != null) {
            final Boolean value = state.getProperty(property, true);
            supported = (value != null && value);
        }
        return supported;
    }

    private boolean isJobTriggerSchedulingLicensed(Job job, LicensingState state) {
        Boolean value = state.getProperty(PROPERTY.JOB_USE_TRIGGER_SCHEDULE, true);
        // A one-element array lets the lambda passed to gr.read set the result, because a lambda
        // cannot assign a captured local variable.
        final boolean[] licensed = {true};
        // Schedules are inspected only when the property is explicitly false. If the read throws,
        // the error is logged and the job counts as licensed unless a trigger was already found.
        if (value != null && !value) {
            try {
                gr.read(() -> {
                    final Job jobFresh = gr.reattach(job);
                    final List<JobScheduleProperties> schedules = jobFresh.getJobSchedules();
                    // Stops at the first trigger schedule; an empty schedule list leaves the job
                    // licensed.
                    for (JobScheduleProperties scheduleProperties : schedules) {
                        if (scheduleProperties.isTrigger()) {
                            licensed[0] = false;
                            break;
                        }
                    }
                });
            } catch (Exception e) {
                alerter.error(e);
            }
        }
        return licensed[0];
    }


    private boolean isJobPolicyLicensed(Job job, LicensingState state) {
        Boolean value = state.getProperty(PROPERTY.JOB_USE_POLICY, true);
        final boolean[] licensed = {true};
        // With the property explicitly false, the job fails only if it has a policy rule group
        // with at least one rule; having no group or an empty rule list passes.
        if (value != null && !value) {
            try {
                gr.read(() -> {
                    final Job jobFresh = gr.reattach(job);
                    final PolicyRuleGroup policyRuleGroup = jobFresh.getPolicyRuleGroup();
                    if (policyRuleGroup != null) {
                        final List<PolicyRule> policies = policyRuleGroup.getPolicyRules();
                        if (!policies.isEmpty()) {
                            licensed[0] = false;
                        }
                    }
                });
            } catch (Exception e) {
                alerter.error(e);
            }
        }
        return licensed[0];
    }

    private boolean isJobBackupFromStorageSnapshotLicensed(Job job, LicensingState state) {
        // Called with false as the second argument, unlike the trigger and policy checks. The job
        // options are inspected only when the returned value is false, and a null value passes the
        // job.
        Boolean value = state.getProperty(PROPERTY.JOB_USE_BACKUP_FROM_STORAGE_SNAPSHOT, false);
        final boolean[] licensed = {true};
        if (value != null && !value) {
            try {
                gr.read(() -> {
                    final Job jobFresh = gr.reattach(job);
                    final BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode = jobFresh.getJobOptions().getBackupFromStorageSnapshotMode();
                    // Any mode other than null or NONE makes the job unlicensed.
                    if (backupFromStorageSnapshotMode != null && !BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE.equals(backupFromStorageSnapshotMode)) {
                        licensed[0] = false;
                    }
                });
            } catch (Exception e) {
                alerter.error(e);
            }
        }
        return licensed[0];
    }

    /**
     * Unlike the job-level feature checks, a null property value here denies use, here of direct
     * connect and below of the mothership call.
     */
    private boolean isDirectConnectLicensed(LicensingState state) {
        Boolean value = state.getProperty(PROPERTY.DIRECT_CONNECT_CAN_USE, true);
        return value != null && value;
    }
    private boolean isCallToMotherShipLicensed(LicensingState state) {
        Boolean value = state.getProperty(PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, true);
        return value != null && value;
    }

    /**
     * When the property is false, the job passes only if the job service reports no immutable lock
     * on a local repository. A null property value passes the job, and so does an exception from
     * that query, which is logged.
     */
    private boolean isJobUseImmutableLockLocalRepoLicensed(Job job, LicensingState state) {
        Boolean value = state.getProperty(PROPERTY.JOB_USE_RANSOMWARE_PROOF_LOCAL_REPOSITORY, false);
        if (value != null && !value) {
            try {
                return (!jobService.isImmutableLockOnLocalRepositoryUsed(job));
            } catch (Exception e) {
                alerter.error(e);
            }
        }
        return true;
    }

}
