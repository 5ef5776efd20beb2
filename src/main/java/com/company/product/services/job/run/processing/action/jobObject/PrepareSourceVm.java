/*
 * Prepares a backup, replication or replica-failback source VM by deciding whether a guest agent
 * is needed, locking an installed VM agent's transporter when required, and installing or reusing
 * the agent through PrepareSourceVmService. The resulting AgentHolder is stored as action state in
 * the job object run context. runCleanupAfterMainRun reads that holder back to remove the
 * installed agent, and its finally block always releases the locks kept in the context. Exceptions
 * caught in run are logged, and also raised as alarms when file indexing is on, but run then
 * returns succeeded or stopped rather than failed. Three protected hooks return false here so that
 * subclasses can switch on native VSS, native script execution or agent-based VSS.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventErrorPvma2;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventError111;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.PrepareSourceVmService;
import com.company.product.services.job.run.processing.service.vss.call.InstallAgentResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prepare vm before backup on it
 * steps:
 * <ul>
 *     <li>If agent install is not supported, skip action and agent install.</li>
 *     <li>Check if VM is powered on or off.</li>
 *     <li>If agent based quiescing is enabled --> Lock vm transporter</li>
 *     <li>Get host info from install agent action.</li>
 * </ul>
 * <p>
 * After backup, clean up the agent install.
 */
// do not remove component annotation
@Component(PrepareSourceVm.BEAN_NAME)
// do not remove prototype annotation
@Scope(scopeName = "prototype")
public class PrepareSourceVm extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    /**
     * Name the bean is registered under; prototype scope gives each lookup a new instance.
     */
    public static final String BEAN_NAME = "PrepareSourceVm";

    @Autowired
    private PrepareSourceVmService prepareSourceVmService;

    @Autowired
    protected LockService lockService;

    @Autowired
    private TransporterService transporterService;

    /**
     * Passed to assertSupportedJob at the start of run; a Throwable raised there is handled by
     * run's general catch.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.
            set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION, Job.TYPE.REPLICA_FAILBACK);

    /**
     * MessageFormat template for the lock owner label; lockVmAgent fills {0} with a fresh random
     * UUID, so every lock attempt has a distinct owner.
     */
    private static final String LOCK_OWNER = "Prepare source vm lock vm agent, uuid=[{0}].";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // && binds tighter than ||, so this is true when the flag is Boolean TRUE or an indexing
        // credential vid is set; for example, a null flag with a credential vid gives true, and
        // the null check keeps a null flag from being unboxed.
        boolean useFileIndexing = sourceObject.getFileIndexingEnabled() != null && sourceObject.getFileIndexingEnabled() || sourceObject.getFileIndexingCredentialVid() != null;
        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            boolean isNativeVssSupported = isNativeVssSupported(sourceObject);
            boolean isNativeScriptExecutionSupported = isNativeScriptExecutionSupported(sourceObject);
            boolean isAgentBasedVSSEnabled = job.getJobOptions().getApplicationAwareAgentMode() == JobOptions.APP_AWARE_AGENT_MODE.ENABLED;
            // The hook returns false here whatever the option is, so only an overriding subclass
            // can force agent installation through this flag.
            boolean useAgentBasedVSS = isUseAgentBasedVSS(isAgentBasedVSSEnabled);
            boolean useInstalledVmAgentsEnabled = job.getJobOptions().getUseInstalledVmAgents() == JobOptions.USE_INSTALLED_VM_AGENTS.ENABLED;
            TransporterHost vmAgent = transporterService.getByVmVid(sourceObject.getSourceVid());
            // The credential vid is passed on only when installed VM agents are enabled and a
            // transporter host is registered for this VM; otherwise the skip check receives null.
            String vmAgentCredentialVid = useInstalledVmAgentsEnabled && vmAgent != null ? vmAgent.getCredentialVid() : null;

            // The install is skipped only when agent-based VSS is not used and the service also
            // says that no feature needs an agent.
            if (!useAgentBasedVSS && prepareSourceVmService.shouldSkipAgentInstallation(sourceObject, isNativeVssSupported, isNativeScriptExecutionSupported, vmAgentCredentialVid)) {
                return RunJobObjectActionResponse.skipped();
            }

            // A non-null holder from the power-state check ends the run as succeeded, with no lock
            // or install; it is still stored so that cleanup finds an AgentHolder.
            AgentHolder prematureAgentHolder = prepareSourceVmService.checkVmPowerState(sourceObject);
            if (prematureAgentHolder != null) {
                jobObjectRunContext.addActionState(prematureAgentHolder);
                return RunJobObjectActionResponse.succeeded();
            }

            // Permanent-agent path: first reject jobs that need agent features this agent lacks,
            // then lock its transporter if the job enables agent-based quiescing.
            if (useInstalledVmAgentsEnabled && vmAgent != null) {
                boolean hasFeaturesUseAgentButPermanentAgentDoesNotSupport = prepareSourceVmService.hasFeaturesUseAgentButPermanentAgentDoesNotSupport(sourceObject, isNativeScriptExecutionSupported);
                if (hasFeaturesUseAgentButPermanentAgentDoesNotSupport) {
                    return RunJobObjectActionResponse.failed(Lang.get("services.jobrunner.jo.action.vm.agent.not.support.yet"));
                }
                if (isAgentBasedVSSEnabled) {
                    try {
                        // The lock is taken only when the job option enables agent-based VSS, not
                        // when the hook does; a refused lock raises an alarm and returns the
                        // lock's failed response, and any exception becomes a failed response.
                        RunJobObjectActionResponse responseLock = lockVmAgent(jobObjectRunContext);
                        if (responseLock.isFail()) {
                            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                            alarm(new EventErrorPvma2(job, sourceItem, responseLock.getReason(), Lang.get("services.jobrunner.jo.action.os.quiscing.name")));
                            return responseLock;
                        }
                    } catch (Throwable t) {
                        return RunJobObjectActionResponse.failed(t);
                    }
                }

            }

            // The lambda lets installAgent poll the progress listener's stop flag while it works.
            InstallAgentResponse response = prepareSourceVmService.installAgent(sourceObject, () -> request.getJobObjectRunListener().getProgressListener().isStopped(), useInstalledVmAgentsEnabled);
            // Without host info no agent is available, so the action is skipped with the failure
            // reason as text; String.valueOf turns a null reason into the text "null".
            if (response.getHostInfo() == null) {
                if (useFileIndexing) {
                    tryToProcessFailureReason(job, sourceObject, response);
                }
                return RunJobObjectActionResponse.skipped(String.valueOf(response.getFailureReason()));
            }
            // This holder is what runCleanupAfterMainRun checks for before it removes the agent.
            jobObjectRunContext.addActionState(new AgentHolder(response.getHostInfo()));
        } catch (AgentServiceException ex) {
            if (useFileIndexing) {
                String activityName = Lang.get("services.jobrunner.jo.action.os.install.agent.name");
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                AgentServiceConstants.REASON reason = ex.getReason();
                // A null reason is reported as a connection timeout; the reason's description is
                // then compared with the ALREADY_EXISTS description to pick the notification type.
                String reasonMessage = Objects.isNull(reason) ? Lang.get("services.jobrunner.jo.action.os.install.agent.connection.timeout") : ex.getReason().getDescription(null, null);
                if (reasonMessage.equals(AgentServiceConstants.REASON.ALREADY_EXISTS.getDescription(null, null))) {
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError111(activityName, sourceItem.getName(), Lang.get("notification.error111.reason.agent.already.installed")));
                } else {
                    alarm(new EventErrorPvma2(job, sourceItem, reasonMessage, activityName));
                }
            }
            // Logged whether or not file indexing is on; control then falls through to the final
            // return instead of failing the action.
            alerter.error(ex);
        } catch (Throwable t) {
            if (useFileIndexing) {
                Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                alarm(new EventErrorPvma2(job, sourceObject, Lang.get("services.jobrunner.jo.action.os.install.agent.error.incorrect.credentials", sourceItem.getName()), Lang.get("services.jobrunner.jo.action.os.install.agent.name")));
            }
            alerter.error(t);
        }

        // Reached after success and after either catch, so the result depends only on whether the
        // job was stopped.
        return isStopped() ? RunJobObjectActionResponse.stopped() : RunJobObjectActionResponse.succeeded();
    }

    /**
     * Logs the install failure reason, then picks an alarm: missing credentials gives an
     * incorrect-credentials message, a missing IP on a VMware VM goes to the overridable hook
     * (alarming invalid domain only if the hook throws), and every other reason gives the
     * invalid-domain alarm.
     */
    private void tryToProcessFailureReason(Job job, SourceObject sourceObject, InstallAgentResponse response) {
        alerter.l7info("services.jobrunner.jo.action.os.install.agent.error.detect", response.getFailureReason());
        VirtualMachine sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        if (InstallAgentResponse.FAILURE_REASON.VM_CREDENTIALS_MISSING.equals(response.getFailureReason())) {
            alarm(new EventErrorPvma2(job, sourceItem, Lang.get("services.jobrunner.jo.action.os.install.agent.error.incorrect.credentials", sourceItem.getName()), Lang.get("services.jobrunner.jo.action.os.install.agent.name")));
        } else if (InstallAgentResponse.FAILURE_REASON.VM_IP_ADDRESS_MISSING.equals(response.getFailureReason()) && sourceItem instanceof com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) {
            try {
                //vmware specific
                tryToProcessVmWareFailureReason(sourceItem);
            } catch (Exception ex) {
                alerter.error(ex);
                alarm(new EventErrorPvma2(job, sourceItem, Lang.get("services.jobrunner.jo.action.os.install.agent.error.invalid.domain"), Lang.get("services.jobrunner.jo.action.os.install.agent.name")));
            }
        } else {
            alarm(new EventErrorPvma2(job, sourceItem, Lang.get("services.jobrunner.jo.action.os.install.agent.error.invalid.domain"), Lang.get("services.jobrunner.jo.action.os.install.agent.name")));
        }
    }

    //left empty by default, subclasses may override
    protected void tryToProcessVmWareFailureReason(VirtualMachine sourceItem) throws Exception {
    }

    /**
     * Removes the agent installed by run; whatever the outcome, the finally block releases the
     * locks stored in the context.
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();

            // Nothing is removed when run stored no AgentHolder or when the job uses installed VM
            // agents, but the finally block still unlocks.
            if (!jobObjectRunContext.hasActionState(AgentHolder.class) || jobObjectRunContext.getJob().getJobOptions().getUseInstalledVmAgents() == JobOptions.USE_INSTALLED_VM_AGENTS.ENABLED) {
                return RunJobObjectActionResponse.skipped();
            }

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            prepareSourceVmService.cleanupAgentInstall(sourceObject, jobObjectRunContext.getActionState(AgentHolder.class));

        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            unlockResources(request.getContext());
        }

        return isStopped() ? RunJobObjectActionResponse.stopped() : RunJobObjectActionResponse.succeeded();
    }

    /**
     * Hook for subclasses; false here means native script execution is never assumed.
     */
    protected boolean isNativeScriptExecutionSupported(SourceObject sourceObject) {
        return false;
    }

    /**
     * Hook for subclasses; false here means native VSS is never assumed.
     */
    protected boolean isNativeVssSupported(SourceObject sourceObject) {
        return false;
    }

    /**
     * Hook for subclasses; it ignores its argument and returns false here.
     */
    protected boolean isUseAgentBasedVSS(boolean agentBasedVSSEnabled) {
        return false;
    }

    /**
     * Locks the transporter of the VM's installed agent for a backup run; a fully granted lock is
     * stored in the context so that cleanup can release it, otherwise a failed response carries a
     * readable reason.
     */
    private RunJobObjectActionResponse lockVmAgent(JobObjectRunContext context) throws TransporterServiceException {

        LockOwner lockOwner = LockOwner.create(MessageFormat.format(LOCK_OWNER, UUID.randomUUID().toString()));
        SourceObject sourceObject = context.getSourceObject();

        // Casts the source object to JobObject to read its transporter host vid; a
        // ClassCastException here would be turned into a failed response by run's inner catch.
        String vmVid = ((JobObject) sourceObject).getTransporterHostVid();
        TransporterHost transporterHost;
        try {
            transporterHost = InventoryUtils.getExisting(gr, vmVid);
        } catch (ItemNoLongerExistsException e) {
            String reason = Lang.get("services.vm.agent.was.removed", sourceObject.getName());
            return RunJobObjectActionResponse.failed().setReason(reason);
        }
        // The lock reason BACKUP_JOB_RUN is the value checked below to recognise a competing
        // backup run.
        LockTransporterForProcessingRequest sourceRequest = new LockTransporterForProcessingRequest(transporterHost, lockOwner, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, false, true, false);
        LockContainer lock = transporterService.lockTransporterForProcessing(sourceRequest);

        // Locks are stored only when every lock was granted; a partial grant is reported as a
        // failure.
        if (lock.areAllGranted()) {
            context.setLocks(lock);
            return RunJobObjectActionResponse.succeeded();
        }
        String reason;

        BlockingLockInfo blockingInfo = lock.getFirstBlockingLockInfo();
        // When the first blocking lock belongs to another backup run, the agent is reported as
        // busy; otherwise the reason names the blocking activity.
        if (blockingInfo != null && blockingInfo.getLockReason() == LockingConstants.LOCK_REASON.BACKUP_JOB_RUN) {
            reason = Lang.get("services.jobrunner.jo.action.vm.agent.is.busy");
        } else {
            String activityName = LockUtils.getBlockingActivity(lock, gr);
            reason = Lang.get("common.lock.reason", Lang.get("services.jobrunner.jo.action.vm.agent"), activityName);
        }

        return RunJobObjectActionResponse.failed().setReason(reason);
    }

    /**
     * Clears the context's locks after releasing them, so a repeated call finds null; errors are
     * logged instead of propagated, keeping cleanup from failing.
     */
    private void unlockResources(JobObjectRunContext context) {
        try {
            cleanupLocks(context.getLocks());
            context.setLocks(null);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Any null entry is skipped, so a context with no lock stored is unlocked without error.
     */
    private void cleanupLocks(LockContainer... locks) {
        for (LockContainer lock : locks) {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Returns DATA_TRANSFER whatever the run counter or job type is.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.DATA_TRANSFER;
    }
}
