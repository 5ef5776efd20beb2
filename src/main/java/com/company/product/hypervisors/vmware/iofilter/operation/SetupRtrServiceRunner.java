/*
 * Runs one install, update or remove of a vSphere I/O filter on a single cluster as its own
 * thread, then brings local records in line with what vCenter reports. run() picks the action from
 * the item injected through the setter and executes it under the item's account. Each action
 * drives vCenter tasks through IoFilterServiceUtils and waits for them, and on success refreshes
 * the local IoFilter row, the per-host daemon info and transporter records, and the storage-policy
 * assignment of the selected VMs. Every step appends a line to the activity report log and
 * increments the shared countTotalFailed counter on failure, and run() turns a non-zero count into
 * a RuntimeException at the end.
 */
package com.company.product.hypervisors.vmware.iofilter.operation;

import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.SetupRtrServiceManagementException;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.hypervisors.vmware.util.IoFilterServiceUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RunnerThreadManager;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.pbm.PbmProfile;
import com.vmware.pbm.PbmProfileId;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.HostIoFilterInfo;
import com.vmware.vim25.IoFilterHostIssue;
import com.vmware.vim25.IoFilterQueryIssueResult;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDiskId;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped, so each bean lookup gives a fresh runner whose failure counter starts at zero;
 * setSettingUpRealtimeReplicationItem must be called before start(), since run() reads every input
 * from that item and would fail on a null item.
 */
@Component(SetupRtrServiceRunner.BEAN_NAME)
@Scope("prototype")
public class SetupRtrServiceRunner extends Thread {

    /**
     * Spring bean name used to look up this prototype runner; it differs from the class name, so
     * lookups must use this constant.
     */
    public static final String BEAN_NAME = "SettingUpRealtimeReplicationRunner";

    /**
     * Host-generation markers chosen by getVersionOfHost; the chosen one must appear inside the
     * vCenter filter's full version string, otherwise install and update treat the filter as
     * outdated and upgrade it.
     */
    private static final String VERSION_V8 = "OEM.800";
    private static final String VERSION_V7 = "OEM.700";
    private static final String EMPTY_STRING = "";
    /**
     * Separator placed before the accumulated per-host messages in the alerter text when a removal
     * fails.
     */
    private static final String BR = "<br/>";
    private static final String SLASH = "/";
    /**
     * Matched as a substring of a per-host fault message; a match stops the per-host loop and
     * fails the action with the remediation reason, without trying to resolve any remaining hosts.
     */
    private static final String REMEDIATION_REQUIRED_ERROR = "The agent's workflow is blocked until it's required solutions are re-mediated externally in vSphere Lifecycle Manager";
    /**
     * When a task error contains this generic text, it is replaced by the localized generic reason
     * before it goes into the report log.
     */
    private static final String MESSAGE_TEXT_API_ERROR = "Cannot complete the operation. See the event log for details.";
    /**
     * When a caught exception message contains this text, the report reason becomes the
     * missing-VIB-URL message instead of the generic reason.
     */
    private static final String WRONG_PARAMETER_FILTER_ID = "Required parameter filterId is missing";

    /**
     * Generic resolver used for every database read, reattach, save and remove in this class.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    private ActivitySetupRtrServiceService activitySetupRtrServiceService;
    @Autowired
    private IOFilterService ioFilterService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;
    @Autowired
    private RunAsService runAsService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private TransporterService transporterService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;

    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * Input of this run: action type, activity record, deployment DTO, cluster, account, progress
     * listener and the thread manager to notify when done.
     */
    private SetupRtrServiceItem setupRtrServiceItem;

    /**
     * Localized once per instance at construction; these texts fill the status and action slots of
     * the report log templates.
     */
    private final String STATUS_COMPLETE = Lang.get("service.realtime.replication.setting.up.rtr.completed");
    private final String STATUS_FAILED = Lang.get("service.realtime.replication.setting.up.rtr.failed");
    private final String STATUS_SKIPPED = Lang.get("service.realtime.replication.setting.up.rtr.skipped");
    private final String INSTALL_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.install");
    private final String UPDATE_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.update");
    private final String REMOVE_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.remove");
    private final String CREATE_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.create");
    private final String ASSIGN_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.assign");

    /**
     * Shared failure count; every step that logs a failed status increments it, updateIoFilter
     * checks it after the remove step of the replacement path, and run() throws when it is above
     * zero.
     */
    private int countTotalFailed;

    @Override
    public void run() {
        RunnerThreadManager runnerThreadManager = setupRtrServiceItem.getRunnerThreadManager();
        SetupRtrServiceItem.ACTION_TYPE actionType = setupRtrServiceItem.getActionType();
        ActivitySetupRtrService activitySetupRtrService = setupRtrServiceItem.getActivitySetupRtrService();
        IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto = setupRtrServiceItem.getIoFilterDeploymentInfoDto();
        Cluster cluster = setupRtrServiceItem.getCluster();
        BasicAccountInfo accountInfo = setupRtrServiceItem.getAccountInfo();
        ProgressListener progressListener = setupRtrServiceItem.getProgressListener();

        // The lambda catches every Throwable itself, so failures inside the action never escape
        // the run-as call; they are reported through the log and the counter instead.
        runAsService.runAsNoException(() -> {
            try {
                // Action types other than the three handled leave the counter unchanged, so run()
                // ends without an exception.
                switch (actionType) {
                    case INSTALL:
                        // getVibUrl can return null when the package bundle is not available;
                        // installIoFilter and updateIoFilter report that as a failure instead of
                        // calling vCenter.
                        installIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, getVibUrl(cluster), cluster, progressListener, false);
                        break;
                    case UPDATE:
                        updateIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, getVibUrl(cluster), cluster, progressListener);
                        break;
                    case REMOVE:
                        // Direct removal passes true so transporters still referenced by jobs
                        // block the removal; the replacement path inside updateIoFilter passes
                        // false.
                        removeIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, true, progressListener);
                        break;
                    default:
                        break;
                }
            } catch (Throwable t) {
                alerter.error(t);
                // An unexpected throwable is logged with the action's own text: INSTALL and UPDATE
                // map to their texts and every other type falls back to the remove text, with the
                // unknown-reason message.
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                        actionType == SetupRtrServiceItem.ACTION_TYPE.INSTALL ? INSTALL_TEXT : actionType == SetupRtrServiceItem.ACTION_TYPE.UPDATE ? UPDATE_TEXT : REMOVE_TEXT,
                        cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.failed.reason.unknown")));
                countTotalFailed++;
            } finally {
                // The runner is removed from the thread manager even when the action failed, so
                // the manager never waits on a finished thread.
                runnerThreadManager.removeRunner();
            }
        }, accountInfo);

        // Checked after the run-as block so the thread ends with an exception whenever any step,
        // including a caught one, counted a failure.
        if (countTotalFailed > 0) {
            throw new RuntimeException(Lang.get("service.realtime.replication.exception.to.handle.failed.status"));
        }
    }

    /**
     * Installs or upgrades the filter through handleInstallIoFilter, then records the filter
     * locally, creates or updates the per-host transporters and assigns the storage policy to the
     * chosen VMs. isUpdateSpecialCase is true only when updateIoFilter replaces a filter by
     * remove-and-install; it changes which VMs get the policy.
     */
    private void installIoFilter(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto, ActivitySetupRtrService activitySetupRtrService, String vibUrl, Cluster installIoFilter, ProgressListener progressListener, boolean isUpdateSpecialCase)
            throws Exception {
        // Reloads the cluster by id so later reads use a fresh entity instead of the one carried
        // in the item.
        Cluster cluster = gr.get(Cluster.class, installIoFilter.getId());
        if (isStopped(progressListener)) {
            return;
        }
        // No VIB URL means no package to install; the failure is logged with the missing-URL
        // reason and vCenter is never contacted.
        if (vibUrl == null) {
            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                    INSTALL_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.missing.vibURL.info", vibUrl)));
            countTotalFailed++;
            return;
        }
        // The vCenter connection stays open for the whole install, table update, transporter
        // update and policy assignment, and is closed when the block exits, including on the early
        // returns.
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {
            ClusterComputeResource clusterComputeResource;
            try {
                clusterComputeResource = handleInstallIoFilter(activitySetupRtrService, vibUrl, cluster, si);
                // A null result means handleInstallIoFilter already logged the failure and counted
                // it, so nothing more is done here.
                if (clusterComputeResource == null) {
                    return;
                }
            } catch (Throwable t) {
                alerter.error(t);
                String reason = t.getMessage();
                if (reason != null && reason.contains(WRONG_PARAMETER_FILTER_ID)) {
                    reason = Lang.get("service.realtime.replication.setting.up.rtr.missing.vibURL.info", vibUrl);
                } else {
                    reason = Lang.get("service.realtime.replication.setting.up.rtr.reason.text");
                }
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                        INSTALL_TEXT, cluster.getName(), STATUS_FAILED, reason));
                countTotalFailed++;
                return;
            }
            // Order matters: the local filter row is updated first, then transporters are built
            // from the info returned here, which may be null, in which case updateTransporter does
            // nothing, and the policy is assigned last.
            ClusterIoFilterInfo ioFilterInfo = updateIoFilterTable(cluster, si, clusterComputeResource);
            updateTransporter(cluster, ioFilterInfo, clusterComputeResource);
            assignVmToStoragePolicy(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, progressListener, isUpdateSpecialCase);
        }
    }

    /**
     * Returns the cluster resource when the filter is in place, or null after logging a failure.
     * With no filter on the cluster it installs and, on failure, tries to resolve host issues;
     * with an outdated filter it upgrades; with a current filter it only checks for pending host
     * issues.
     */
    private ClusterComputeResource handleInstallIoFilter(ActivitySetupRtrService activityIofilter, String vibUrl, Cluster cluster, ServiceInstance si)
            throws Throwable {
        ClusterComputeResource clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
        ClusterIoFilterInfo filterInfoVCenter = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(), clusterComputeResource);
        // Host-generation marker used only by the existing-filter branch to decide whether an
        // upgrade is needed.
        String version = getVersionOfHost(cluster);
        if (filterInfoVCenter == null) {
            Task task = IoFilterServiceUtils.installIoFilter(si, clusterComputeResource, vibUrl);
            // Blocks until vCenter finishes the task; only a result equal to success, ignoring
            // case, counts as installed.
            String result = task.waitForTask();
            if (!"success".equalsIgnoreCase(result)) {
                // A failure to query issues is only logged; the code then skips the per-host loop
                // and goes straight to the cluster-wide resolve.
                IoFilterQueryIssueResult issueResult = null;
                try {
                    issueResult = IoFilterServiceUtils.queryIoFilterIssues(si.getIoFilterManager(), clusterComputeResource);
                } catch (Exception e) {
                    alerter.error(e);
                }
                StringBuilder message = new StringBuilder();
                // Per-host handling runs only when the issue query reports at least one host issue
                // for an install or upgrade operation.
                if (issueResult != null && issueResult.getHostIssue() != null && issueResult.getHostIssue().length > 0 && ("install".equalsIgnoreCase(issueResult.opType)
                        || "upgrade".equalsIgnoreCase(issueResult.opType))) {
                    IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
                    boolean isRemediationRequired = false;
                    // Queried again after the failed install; if vCenter now reports a filter, its
                    // id is needed to resolve errors on each host.
                    ClusterIoFilterInfo filterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(), clusterComputeResource);
                    for (IoFilterHostIssue ioFilterHostIssue : hostIssue) {
                        alerter.l7info("service.realtime.replication.setting.up.find.host", ioFilterHostIssue.getHost().getVal());
                        // Only the first issue and its first fault message are read per host;
                        // messages accumulate, so each error log line repeats the hosts before it.
                        String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                        message.append(messageError).append(". ");
                        alerter.error(message.toString());
                        if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                            isRemediationRequired = true;
                            break;
                        }
                        // Per-host resolve is attempted only when the filter is registered on the
                        // cluster; a failed resolve is logged but does not fail the install by
                        // itself.
                        if (filterInfo != null) {
                            HostSystem hostSystem = VmwareUtils.createHostSystem(ioFilterHostIssue.getHost().getVal(), si);
                            Task taskResolve = IoFilterServiceUtils.resolveInstallationErrorsOnHost(si, hostSystem, filterInfo.getId());
                            if (taskResolve != null && !"success".equalsIgnoreCase(taskResolve.waitForTask())) {
                                alerter.error("resolveInstallationErrorsOnHost failed." + ioFilterHostIssue.getHost().getVal());
                            }
                        }
                    }
                    // Remediation required ends the install as failed with the remediation reason,
                    // before the cluster-wide resolve is tried.
                    if (isRemediationRequired) {
                        activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                INSTALL_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.remediated.text")));
                        countTotalFailed++;
                        return null;
                    }
                }
                // After the per-host attempts the cluster-wide resolve always runs; only its
                // result decides whether the install counts as failed or completed.
                Task taskAgain = IoFilterServiceUtils.resolveInstallationErrorsOnCluster(si, clusterComputeResource);
                if (!"success".equals(taskAgain.waitForTask())) {
                    // The failure text is built from the error of the original install task: its
                    // localized message followed by each fault message on its own line.
                    StringBuilder messageErrorFull = getStringBuilderErrorMessages(task.getTaskInfo().getError());
                    String localizedMessage = messageErrorFull.toString();
                    alerter.error(localizedMessage);
                    if (localizedMessage.contains(MESSAGE_TEXT_API_ERROR)) {
                        localizedMessage = Lang.get("service.realtime.replication.setting.up.rtr.reason.text");
                        alerter.warn(localizedMessage);
                    }
                    String installedLogFailed = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter", INSTALL_TEXT, cluster.getName(), STATUS_FAILED, localizedMessage);
                    activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(), installedLogFailed);
                    countTotalFailed++;
                    return null;
                }
            }
            // Reached either after a successful install task or after the cluster-wide resolve
            // succeeded.
            String installedLogCompleted = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter", INSTALL_TEXT, cluster.getName(), STATUS_COMPLETE, EMPTY_STRING);
            alerter.info(installedLogCompleted);
            activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(), installedLogCompleted);
        } else {
            String filterInfoVCenterVersion = ioFilterService.getExtractFullVersion(filterInfoVCenter.getId());
            // An upgrade is needed when the vCenter version string lacks either the
            // host-generation marker or the first daemon installer version; for example, with ESXi
            // 8 hosts a version lacking the V8 marker is upgraded even if the installer version
            // matches.
            if (filterInfoVCenterVersion != null && (!filterInfoVCenterVersion.contains(version) || !filterInfoVCenterVersion.contains(RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0)))) {
                alerter.l7info("service.realtime.replication.setting.up.rtr.install.iofilter.latest.version", cluster.getName(), RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
                boolean isSuccess = executeUpgradeIoFilter(activityIofilter, vibUrl, cluster, si, clusterComputeResource);
                // executeUpgradeIoFilter has already logged and counted the failure, so the caller
                // only needs the null result.
                if (!isSuccess) {
                    return null;
                }
            } else {
                // The filter is already current: pending install or upgrade issues are only
                // inspected here, and unlike the fresh-install branch no host resolve is
                // attempted.
                IoFilterQueryIssueResult issueResult = IoFilterServiceUtils.queryIoFilterIssues(si.getIoFilterManager(), clusterComputeResource);
                StringBuilder message = new StringBuilder();
                if (issueResult != null && issueResult.getHostIssue() != null && issueResult.getHostIssue().length > 0 && ("install".equalsIgnoreCase(issueResult.opType)
                        || "upgrade".equalsIgnoreCase(issueResult.opType))) {
                    boolean isRemediationRequired = false;
                    IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
                    for (IoFilterHostIssue ioFilterHostIssue : hostIssue) {
                        alerter.l7info("service.realtime.replication.setting.up.find.host", ioFilterHostIssue.getHost().getVal());
                        String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                        message.append(messageError).append(". ");
                        alerter.error(message.toString());
                        if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                            isRemediationRequired = true;
                            break;
                        }
                    }
                    if (isRemediationRequired) {
                        activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                INSTALL_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.remediated.text")));
                        countTotalFailed++;
                        return null;
                    }
                }
                // Logged as completed whenever no host requires remediation, even if other host
                // issues were reported.
                activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                        INSTALL_TEXT, cluster.getName(), STATUS_COMPLETE, EMPTY_STRING));
                alerter.l7info("service.realtime.replication.setting.up.rtr.upgrade.nothing", cluster.getName(), RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
            }
        }

        // Non-null tells installIoFilter to continue with the table, transporter and storage
        // policy steps.
        return clusterComputeResource;
    }

    /**
     * Joins the fault's localized message with every fault message, one per line; for a localized
     * message A and fault messages B and C the result is A, newline, B, newline, C. The fault
     * passed in must not be null.
     */
    @NotNull
    private static StringBuilder getStringBuilderErrorMessages(LocalizedMethodFault error) {
        StringBuilder messageErrorFull = new StringBuilder(error.getLocalizedMessage());
        if (error.getFault() != null && error.getFault().getFaultMessage().length > 0) {
            LocalizableMessage[] messageList = error.getFault().getFaultMessage();
            Arrays.stream(messageList).forEach(localizableMessage -> messageErrorFull.append("\n").append(localizableMessage.getMessage()));
        }
        return messageErrorFull;
    }

    /**
     * A null listener means the run can never be stopped from outside.
     */
    private boolean isStopped(ProgressListener progressListener) {
        return progressListener != null && progressListener.isStopped();
    }

    /**
     * Brings an existing filter up to date: a filter with a different name is removed and
     * reinstalled, an outdated one is upgraded, a current one gets its pending host issues
     * resolved, and a missing one has its local records removed and counts as failed. Storage
     * policy assign and unassign follow unless the replacement path already assigned.
     */
    private void updateIoFilter(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto, ActivitySetupRtrService activitySetupRtrService, String vibUrl, Cluster upgradeIoFilter,
            ProgressListener progressListener) throws Exception {
        // Unlike installIoFilter, the stop check runs before the cluster is reloaded.
        if (isStopped(progressListener)) {
            return;
        }

        Cluster cluster = gr.get(Cluster.class, upgradeIoFilter.getId());
        if (vibUrl == null) {
            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                    UPDATE_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.missing.vibURL.info", vibUrl)));
            countTotalFailed++;
            return;
        }
        // isSkippedExecuteUpdate suppresses the final transporter refresh and triggers the skipped
        // log; ignoredAssignAndUnAssign is set after the replacement path because its install
        // already assigned the policy.
        boolean isSkippedExecuteUpdate = false;
        ClusterComputeResource clusterComputeResource = null;
        ClusterIoFilterInfo filterInfoVCenter = null;
        boolean ignoredAssignAndUnAssign = false;
        // The early returns on replacement failure or remediation leave the try block and skip the
        // transporter refresh and the policy steps at the end.
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {
            try {
                clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
                filterInfoVCenter = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(), clusterComputeResource);
                String version = getVersionOfHost(cluster);
                String ioFilterInfoVCenterVersion = filterInfoVCenter == null ? null : ioFilterService.getExtractFullVersion(filterInfoVCenter.getId());
                // Same outdated test as in install: the vCenter version must contain both the
                // first daemon installer version and the host-generation marker; a filter whose
                // version cannot be extracted falls through to the current-filter branch.
                if (filterInfoVCenter != null && ioFilterInfoVCenterVersion != null && (!ioFilterInfoVCenterVersion.contains(RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0)) || !ioFilterInfoVCenterVersion.contains(version))) {
                    // A filter name without the expected substring is not upgraded in place; it is
                    // removed and a fresh install follows.
                    if (!filterInfoVCenter.getName().toLowerCase().contains("nakfilter")) {
                        // update special io-filter
                        alerter.l7info("service.realtime.replication.setting.up.rtr.upgrade.special.iofilter", cluster.getName());
                        // remove
                        removeIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, false, progressListener);
                        // The counter is shared, so any failure counted so far stops the
                        // replacement before the install step.
                        if (countTotalFailed > 0) {
                            return;
                        }
                        // install
                        installIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, vibUrl, cluster, progressListener, true);
                        ignoredAssignAndUnAssign = true;
                    } else {
                        alerter.l7info("service.realtime.replication.setting.up.rtr.upgrade.iofilter.latest.version", cluster.getName(), RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
                        boolean isSuccess = executeUpgradeIoFilter(activitySetupRtrService, vibUrl, cluster, si, clusterComputeResource);
                        if (isSuccess) {
                            // On a successful upgrade the local filter row and transporters are
                            // refreshed; the refresh after the try block runs as well, since the
                            // skipped flag stays false.
                            updateIoFilterTable(cluster, si, clusterComputeResource);
                            updateTransporter(cluster, filterInfoVCenter, clusterComputeResource);
                        }
                    }
                } else if (filterInfoVCenter != null) {
                    // Current filter: an install or upgrade issue reported by vCenter is resolved
                    // host by host; anything else is logged as skipped.
                    IoFilterQueryIssueResult issueResult = IoFilterServiceUtils.queryIoFilterIssues(si.getIoFilterManager(), clusterComputeResource);
                    StringBuilder message = new StringBuilder();
                    if (issueResult != null && ("upgrade".equalsIgnoreCase(issueResult.opType) || "install".equalsIgnoreCase(issueResult.opType))) {
                        IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
                        // taskLatest starts as the first host's resolve task and is replaced by
                        // any task that fails, so a failure on any host decides the outcome; for
                        // hosts A ok, B failed, C ok it ends as B's task.
                        Task taskLatest = null;
                        boolean isRemediationRequired = false;
                        // An issue result with no host issues needs no work and is reported as
                        // skipped.
                        if (hostIssue != null && hostIssue.length > 0) {
                            for (IoFilterHostIssue ioFilterHostIssue : hostIssue) {
                                alerter.l7info("service.realtime.replication.setting.up.find.host", ioFilterHostIssue.getHost().getVal());
                                String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                                message.append(messageError).append(". ");
                                alerter.error(message.toString());
                                if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                                    isRemediationRequired = true;
                                    break;
                                }
                                HostSystem hostSystem = VmwareUtils.createHostSystem(ioFilterHostIssue.getHost().getVal(), si);
                                Task task = IoFilterServiceUtils.resolveInstallationErrorsOnHost(si, hostSystem, filterInfoVCenter.getId());
                                if (taskLatest == null) {
                                    taskLatest = task;
                                }
                                if (task != null && !"success".equalsIgnoreCase(task.waitForTask())) {
                                    taskLatest = task;
                                }
                            }
                            if (isRemediationRequired) {
                                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                        UPDATE_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.remediated.text")));
                                countTotalFailed++;
                                return;
                            }
                            // Reports the outcome of taskLatest; a null task, when no host
                            // returned a resolve task, gives false without a log line or a counted
                            // failure.
                            boolean isSuccess = addLogActivityForUpdateIoFilter(activitySetupRtrService, cluster, taskLatest);
                            if (isSuccess) {
                                updateIoFilterTable(cluster, si, clusterComputeResource);
                                updateTransporter(cluster, filterInfoVCenter, clusterComputeResource);
                            }
                        } else {
                            isSkippedExecuteUpdate = true;
                        }
                    } else {
                        isSkippedExecuteUpdate = true;
                    }

                    // Skipped is logged with its own status and does not increment the failure
                    // count.
                    if (isSkippedExecuteUpdate) {
                        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                UPDATE_TEXT, cluster.getName(), STATUS_SKIPPED, Lang.get("service.realtime.replication.setting.up.rtr.skipped.reason")));
                        alerter.l7info("service.realtime.replication.setting.up.rtr.upgrade.nothing", cluster.getName(), RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
                    }
                } else if (filterInfoVCenter == null) {
                    // vCenter has no filter for this cluster: local daemon, transporter and filter
                    // records are removed, and the update is reported and counted as failed.
                    removeIoFilterDaemonsAndIoFilter(cluster);
                    String messageLog = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter", UPDATE_TEXT, cluster.getName(), STATUS_FAILED,
                            Lang.get("service.realtime.replication.setting.up.rtr.updated.reason"));
                    countTotalFailed++;
                    activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), messageLog);
                    alerter.info(messageLog);
                } else {
                    String messageLog = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter", UPDATE_TEXT, cluster.getName(), STATUS_FAILED,
                            Lang.get("service.realtime.replication.setting.up.rtr.reason.text"));
                    countTotalFailed++;
                    activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), messageLog);
                    alerter.info(messageLog);
                }
            } catch (Throwable t) {
                alerter.error(t);
                String reason = t.getMessage();
                if (reason != null && reason.contains(WRONG_PARAMETER_FILTER_ID)) {
                    reason = Lang.get("service.realtime.replication.setting.up.rtr.missing.vibURL.info", vibUrl);
                } else {
                    alerter.error(reason);
                    reason = Lang.get("service.realtime.replication.setting.up.rtr.reason.text");
                }
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                        UPDATE_TEXT, cluster.getName(), STATUS_FAILED, reason));
                countTotalFailed++;
            }
            // Runs even after a caught exception, as long as the cluster resource and the filter
            // info were obtained before it.
            if (!isSkippedExecuteUpdate && clusterComputeResource != null && filterInfoVCenter != null) {
                updateTransporter(cluster, filterInfoVCenter, clusterComputeResource);
            }
            if (!ignoredAssignAndUnAssign) {
                // Assign runs before unassign; the cluster resource passed to unassign is null if
                // createCluster threw.
                assignVmToStoragePolicy(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, progressListener, false);
                unassignVmToStoragePolicy(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, clusterComputeResource, progressListener);
            }
        }
    }

    @NotNull
    private String getVersionOfHost(Cluster cluster) {
        EsxHost esxHost = getFirstEsxHostInCluster(cluster);
        String version = gr.reattach(esxHost).getIdentityInfo().getVersion();
        if (version != null && version.compareTo("8.0.0.0") >= 0) {
            version = VERSION_V8; //use version's driver for esx 8
        } else {
            version = VERSION_V7; //we still use version 7.0 code in case the version of esx is smaller than 8.0
        }
        return version;
    }

    /**
     * Removes the filter from the cluster: checks job references when asked, unassigns the storage
     * policy, uninstalls the filter, tries per-host resolves if the uninstall fails, and removes
     * the local records only after vCenter succeeds.
     */
    private void removeIoFilter(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto, ActivitySetupRtrService activitySetupRtrService, Cluster removeIoFilter, boolean checkJobReference,
            ProgressListener progressListener) throws Exception {
        if (isStopped(progressListener)) {
            return;
        }

        Cluster cluster = gr.get(Cluster.class, removeIoFilter.getId());
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {
            try {
                // Throws SetupRtrServiceManagementException when a job still uses a daemon
                // transporter; the dedicated catch below reports that exception's message.
                if (checkJobReference) {
                    isSatisfiedRemoveIoFilter(cluster);
                }
                alerter.l7info("service.realtime.replication.setting.up.rtr.remove.start", cluster.getName());
                ClusterComputeResource clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
                ClusterIoFilterInfo filterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(), clusterComputeResource);
                // Checked again after the vCenter lookups so a stop request made during them ends
                // the run before any change.
                if (isStopped(progressListener)) {
                    return;
                }
                if (filterInfo == null) {
                    // Nothing installed on vCenter: only clean up the local records
                    removeIoFilterDaemonsAndIoFilter(cluster);
                    // A cluster without a filter on vCenter is reported as skipped, not as a
                    // failure.
                    activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                            REMOVE_TEXT, cluster.getName(), STATUS_SKIPPED, Lang.get("service.realtime.replication.setting.up.rtr.skipped.removed.reason")));
                    alerter.l7info(Lang.get("service.realtime.replication.setting.up.rtr.remove.nothing", cluster.getName()));
                    return;
                }

                // Remove Storage Policy (if need)
                unassignVmToStoragePolicyInRemoveCluster(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, clusterComputeResource, progressListener);
                // Also removes the policy from every VM whose disks vCenter still lists as using
                // the filter, covering VMs not in the deployment DTO.
                recheckDiskUseIoFilterToUnasssignVm(activitySetupRtrService, si, clusterComputeResource);
                Task task = IoFilterServiceUtils.uninstallIoFilter(si, clusterComputeResource);
                // A null uninstall task leaves the result null, which counts as not successful and
                // enters the issue handling.
                String result = task == null ? null : task.waitForTask();
                boolean isFailed = false;
                if (!"success".equalsIgnoreCase(result)) {
                    // Uninstall failed: try to resolve the reported issues host by host
                    alerter.l7warn("service.realtime.replication.setting.up.rtr.remove.install.first.failed", removeIoFilter.getName());
                    IoFilterQueryIssueResult issueResult = IoFilterServiceUtils.queryIoFilterIssues(si.getIoFilterManager(), clusterComputeResource);
                    StringBuilder message = new StringBuilder();
                    // Only uninstall-type host issues are handled per host; any other query result
                    // marks the removal as failed.
                    if (issueResult != null && issueResult.getHostIssue() != null && issueResult.getHostIssue().length > 0 && "uninstall".equalsIgnoreCase(issueResult.opType)) {
                        IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
                        boolean isRemediationRequired = false;
                        for (IoFilterHostIssue ioFilterHostIssue : hostIssue) {
                            alerter.l7info("service.realtime.replication.setting.up.find.host", ioFilterHostIssue.getHost().getVal());
                            String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                            message.append(messageError).append(". ");
                            alerter.error(message.toString());
                            if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                                isRemediationRequired = true;
                                break;
                            }
                            HostSystem hostSystem = VmwareUtils.createHostSystem(ioFilterHostIssue.getHost().getVal(), si);
                            Task taskResolve = IoFilterServiceUtils.resolveInstallationErrorsOnHost(si, hostSystem, filterInfo.getId());
                            if (taskResolve != null && !"success".equalsIgnoreCase(taskResolve.waitForTask())) {
                                // A failed host resolve appends that host's message again and
                                // marks the removal failed, but the loop goes on to the remaining
                                // hosts.
                                message.append(ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage()).append(". ");
                                isFailed = true;
                            }
                        }
                        if (isRemediationRequired) {
                            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                    REMOVE_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.remediated.text")));
                            countTotalFailed++;
                            return;
                        }
                    } else {
                        isFailed = true;
                    }
                    if (isFailed) {
                        // The alerter line carries the accumulated host messages after the
                        // separator, while the report log gets only the generic reason.
                        alerter.error(Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                REMOVE_TEXT, cluster.getName(), STATUS_FAILED,
                                Lang.get("service.realtime.replication.setting.up.rtr.reason.text") + (message.toString().isEmpty() ? EMPTY_STRING : BR + message)));
                        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                REMOVE_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.text")));
                        countTotalFailed++;
                        return;
                    }
                }
                // Need remove ioFilterDaemonInfo after remove IoFilter on vcenter successful.
                removeIoFilterDaemonsAndIoFilter(cluster);
                // Reached after a successful uninstall or after all per-host resolves succeeded.
                String removeLogCompleted = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter", REMOVE_TEXT, cluster.getName(), STATUS_COMPLETE, EMPTY_STRING);
                alerter.info(removeLogCompleted);
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), removeLogCompleted);
            } catch (SetupRtrServiceManagementException exception) {
                alerter.error(exception);
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                        REMOVE_TEXT, cluster.getName(), STATUS_FAILED, Utils.getMessage(exception)));
                countTotalFailed++;
            } catch (Throwable e1) {
                alerter.error(e1);
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                        REMOVE_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.text")));
                countTotalFailed++;
            }
        }
    }

    /**
     * Returns normally when no host has a daemon transporter or none of them is blocked; throws on
     * the first host whose transporter cannot be removed, naming the blocking items.
     */
    private void isSatisfiedRemoveIoFilter(Cluster cluster) throws Exception {
        Collection<EsxHost> hosts = esxHostService.getClusterContentsOrderByHostname(cluster);
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        for (EsxHost host : hosts) {
            TransporterHost ioFilterDaemonTransporter = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(host);
            if (ioFilterDaemonTransporter == null) {
                continue;
            }
            // The transporter service decides removability; its blocking items are the objects
            // still referring to this transporter.
            OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(ioFilterDaemonTransporter));
            List<? extends Identifiable> blockingItems = response.getBlockingItems();
            if (blockingItems != null && !blockingItems.isEmpty()) {
                // Log here the information to show error message while remove iofilter vmware.
                String joinedNames = buildBlockingItemNames(blockingItems);
                String reason = Lang.get("service.realtime.replication.setting.up.rtr.remove.identifiable.job", cluster.getName(), joinedNames);
                alerter.l7error(reason);
                throw new SetupRtrServiceManagementException(reason);
            }
        }
    }

    /**
     * Quotes each item name and joins them with a comma and space; items named A and B give "A",
     * "B".
     */
    private String buildBlockingItemNames(List<? extends Identifiable> blockingItems) {
        return blockingItems.stream()
                .map(item -> "\"" + item.getName() + "\"")
                .collect(Collectors.joining(", "));
    }

    /**
     * For each host, removes tenant copies of the daemon transporter first, then the master
     * transporter and its daemon info, and finally the cluster's local IoFilter row. A failure on
     * one host is logged and the loop continues with the next.
     */
    private void removeIoFilterDaemonsAndIoFilter(Cluster cluster) throws Exception {
        Collection<EsxHost> hosts = esxHostService.getClusterContentsOrderByHostname(cluster);
        for (EsxHost host : hosts) {
            // remove master transporter & inventory
            try {
                TransporterHost masterIoFilterTransporter = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(host);
                if (masterIoFilterTransporter == null) {
                    continue;
                }
                // Tenant UUIDs are read inside a resolver read closure on a reattached
                // transporter; the closure returns them through an unchecked generic cast.
                List<String> tenantUuids = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        List<String> tenantUuids = gr.reattach(masterIoFilterTransporter).getTenants().stream()
                                .map(Tenant::getUuid).collect(Collectors.toList());
                        return (T) tenantUuids;
                    }
                });
                // When the transporter lists no tenants, the master tenant in multitenancy mode
                // falls back to every tenant that uses the cluster; a failure there is logged and
                // leaves the list empty.
                if (CollectionUtils.isEmpty(tenantUuids) && MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                    try {
                        List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedCluster(gr.reattach(cluster));
                        tenantUuids = new ArrayList<>();
                        for (Tenant tenant : tenants) {
                            tenantUuids.add(tenant.getUuid());
                        }
                    } catch (Exception e) {
                        alerter.error(e);
                    }
                }
                if (CollectionUtils.isNotEmpty(tenantUuids)) {
                    //remove transporterHost and master inventory in local tenant
                    String transporterMasterVid = InventoryTypeService.toVid(masterIoFilterTransporter);
                    for (String tenantUuid : tenantUuids) {
                        // Executes in each tenant's context so the lookup and removals affect that
                        // tenant's own records.
                        new RunAsClosure() {
                            @Override
                            public <T> T execute() {
                                TransporterHost trLocal = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", transporterMasterVid);
                                if (trLocal != null) {
                                    VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfoLocal = trLocal.getVmwareIoFilterDaemonInfo();
                                    if (vmwareIoFilterDaemonInfoLocal != null) {
                                        // The reference is cleared and saved before the daemon
                                        // info is removed, so the transporter never points at a
                                        // removed record, and only then is the transporter
                                        // removed.
                                        trLocal.setVmwareIoFilterDaemonInfo(null);
                                        gr.save(trLocal);
                                        gr.remove(vmwareIoFilterDaemonInfoLocal);
                                    }
                                    gr.remove(trLocal);
                                }
                                return null;
                            }
                        }.runAsSystem(tenantUuid);
                    }
                }

                if (masterIoFilterTransporter != null) {
                    VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = masterIoFilterTransporter.getVmwareIoFilterDaemonInfo();
                    if (vmwareIoFilterDaemonInfo != null) {
                        masterIoFilterTransporter.setVmwareIoFilterDaemonInfo(null);
                        gr.save(masterIoFilterTransporter);
                        gr.remove(vmwareIoFilterDaemonInfo);
                    }
                    gr.remove(masterIoFilterTransporter);
                }
            } catch (Exception e) {
                alerter.error(e);
            }
        }

        // remove iofilter
        IoFilter ioFilter = ioFilterService.getByClusterId(cluster);
        if (ioFilter != null) {
            gr.remove(IoFilter.class, Collections.singleton(ioFilter.getId()));
        }
    }

    /**
     * Syncs the local filter row with vCenter: an existing row gets the vCenter filter id,
     * extracted version and NORMAL condition. With no row or no vCenter info it stores the first
     * filter that passes the daemon validation. It returns the vCenter info, which may be null.
     */
    private ClusterIoFilterInfo updateIoFilterTable(Cluster cluster, ServiceInstance si, ClusterComputeResource clusterComputeResource) throws Exception {
        IoFilter ioFilter = ioFilterService.getByClusterId(cluster);
        ClusterIoFilterInfo ioFilterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(), clusterComputeResource);
        if (ioFilter == null || ioFilterInfo == null) {
            // Look for the io-filter among all filters reported for the cluster.
            ClusterIoFilterInfo[] clusterIoFilterInfos = si.getIoFilterManager().queryIoFilterInfo(clusterComputeResource);
            for (ClusterIoFilterInfo info : clusterIoFilterInfos) {
                // store the first filter that is a valid io-filter daemon
                if (VmwareUtils.validateIoFilterDaemon(info.getName(), info.getOpType())) {
                    alerter.l7info("service.realtime.replication.setting.up.rtr.store.iofilter", cluster.getName());
                    ioFilterService.store(null, info, cluster);
                    // Returns the info from the first lookup, which may be null even though a
                    // filter was just stored; callers then skip the transporter update.
                    return ioFilterInfo;
                }
            }
            return ioFilterInfo;
        }
        ioFilter.setIoFilterId(ioFilterInfo.getId());
        ioFilter.setVersion(ioFilterService.getExtractFullVersion(ioFilterInfo.getId()));
        ioFilter.setCondition(Hierarchical.CONDITION.NORMAL);
        gr.save(ioFilter);
        return ioFilterInfo;
    }

    /**
     * A null filter info means no transporter work; otherwise every host of the cluster gets its
     * daemon info and master transporter ensured.
     */
    private void updateTransporter(Cluster cluster, ClusterIoFilterInfo ioFilterInfo, ClusterComputeResource clusterComputeResource) throws Exception {
        if (ioFilterInfo == null) {
            return;
        }
        Collection<EsxHost> hosts = esxHostService.getClusterContentsOrderByHostname(cluster);
        for (EsxHost esxHost : hosts) {
            addTransporterIoFilterDaemonMasterAndTenant(cluster, ioFilterInfo, clusterComputeResource, esxHost);
        }
    }

    /**
     * Ensures one daemon info and one master daemon transporter for the host, sets the transporter
     * version from the first vCenter host's filter, refreshes its pre-shared key and maps the
     * tenant transporter to it.
     */
    private void addTransporterIoFilterDaemonMasterAndTenant(Cluster cluster, ClusterIoFilterInfo ioFilterInfo, ClusterComputeResource clusterComputeResource, EsxHost esxHost) throws Exception {
        alerter.l7info("service.realtime.replication.setting.up.update.master.transporter", esxHost.getHostname(), cluster.getName());
        VmwareIoFilterDaemonInfo ioFilterDaemonInfo = new VmwareIoFilterDaemonInfo();
        // One daemon info per ESX host, found by its esxHost attribute; an existing record is
        // reused rather than duplicated.
        VmwareIoFilterDaemonInfo vmwareIoFilterInfoExist =
                gr.getSingleByAttribute(VmwareIoFilterDaemonInfo.class, null, "esxHost", esxHost);
        if (vmwareIoFilterInfoExist == null) {
            ioFilterDaemonInfo.setEsxHost(gr.reattach(esxHost));
            ioFilterDaemonInfo.setCluster(gr.reattach(esxHost.getCluster()));
            ioFilterDaemonInfo = gr.save(ioFilterDaemonInfo);
            alerter.l7info("service.realtime.replication.setting.up.update.master.ioFilterDaemonInfo", esxHost.getHostname(), cluster.getName());
        } else {
            ioFilterDaemonInfo = vmwareIoFilterInfoExist;
            alerter.l7info("service.realtime.replication.setting.up.nothing.master.ioFilterDaemonInfo", esxHost.getHostname(), cluster.getName());
        }

        TransporterHost masterTransporterHost = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);
        // Only a newly created transporter is linked to the daemon info here; an existing
        // transporter keeps its current link.
        if (masterTransporterHost == null) {
            EditTransporterResponse response = vmwareIoFilterDaemonTransporterService.addIoFilterDaemon(esxHost, masterTransporterHost);
            masterTransporterHost = response.getTransporterHost();
            alerter.l7info("service.realtime.replication.setting.up.save.iofilter.transporter.master", esxHost.getHostname(), cluster.getName());
            masterTransporterHost.setVmwareIoFilterDaemonInfo(ioFilterDaemonInfo);
        }
        HostSystem hostSystem = null;
        // Only the first host of the vCenter cluster is read, and its filter version is applied to
        // whichever ESX host this call handles.
        HostSystem[] hostSystems = clusterComputeResource.getHosts();
        if (hostSystems != null && hostSystems.length > 0) {
            hostSystem = hostSystems[0];
        }
        if (hostSystem != null) {
            HostIoFilterInfo[] ioFilterInfos = hostSystem.getConfig() != null && hostSystem.getConfig().getIoFilterInfo() != null ? hostSystem.getConfig().getIoFilterInfo() : null;
            if (ioFilterInfos != null) {
                for (HostIoFilterInfo hostIoFilterInfo : ioFilterInfos) {
                    // The first filter whose name contains either expected substring supplies the
                    // version; later filters are ignored.
                    if (hostIoFilterInfo.getName().toLowerCase().contains("nakfilter")
                            || hostIoFilterInfo.getName().toLowerCase().contains("nbrfilter")) {
                        masterTransporterHost.getRuntimeInfo().setVersion(ioFilterService.getExtractFullVersion(hostIoFilterInfo.getId()));
                        break;
                    }
                }
            }
            // The transporter is saved only inside this branch, so a cluster with no host systems
            // leaves it unsaved here.
            gr.save(masterTransporterHost);
            alerter.l7info("service.realtime.replication.setting.up.finished.handle.master.transporter", esxHost.getHostname(), cluster.getName());
        }
        // A failed key refresh is logged and not rethrown, so the tenant mapping below still runs.
        try {
            realtimeReplicationJobService.refreshTransporterToUpdatePreSharedKey(masterTransporterHost);
        } catch (Exception e) {
            alerter.error(e);
        }
        // Map the tenant's IoFilterDaemon transporter to the master transporter's inventory.
        realtimeReplicationJobService.handleAddTransporterIoFilterInLocalTenant(esxHost, masterTransporterHost, ioFilterInfo);
    }

    /**
     * Assigns the storage policy to the VMs of this cluster, creating the policy first when it is
     * missing. In the special update case the VM list is assigned plus to-assign minus to-unassign
     * by id; for assigned 1, 2, to-assign 3 and to-unassign 2 the result is 1 and 3.
     */
    private void assignVmToStoragePolicy(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto, ActivitySetupRtrService activitySetupRtrService, Cluster cluster, ProgressListener progressListener,
            boolean isUpdateSpecialCase) throws Exception {
        if (isStopped(progressListener)) {
            return;
        }
        List<VirtualMachine> vmAssignedIoFilter;
        if (isUpdateSpecialCase) {
            vmAssignedIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineAssignedProductStoragePolicy());
            List<VirtualMachine> vmAssignIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineAssignProductStoragePolicy());
            vmAssignedIoFilter.addAll(vmAssignIoFilter);
            List<VirtualMachine> vmUnAssignIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineUnAssignProductStoragePolicy());
            Set<Long> vmUnAssignIds = vmUnAssignIoFilter.stream().map(VirtualMachine::getId).collect(Collectors.toSet());
            Set<Long> vmAssignedIds = vmAssignedIoFilter.stream().map(VirtualMachine::getId).collect(Collectors.toSet());
            Set<Long> commonIds = new HashSet<>(vmUnAssignIds);
            commonIds.retainAll(vmAssignedIds);
            vmAssignedIoFilter.removeIf(item -> commonIds.contains(item.getId()));
        } else {
            vmAssignedIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineAssignProductStoragePolicy());
        }
        try {
            // The policy is looked up and created once, through the first VM's connection; a
            // failed creation is counted but the per-VM assignment still runs.
            if (vmAssignedIoFilter.size() > 0) {
                VmwareDiscoveryItem discoveryItemFirst = realtimeReplicationJobService.getVmwareDiscoveryItem(vmAssignedIoFilter.get(0));
                VmwareHypervisorHostInfo hostInfoFirst = vmwarePluginDtoHelperService.toPluginType(discoveryItemFirst);
                VmwareService vmwareServiceFirst = new VmwareService(hostInfoFirst);
                PbmProfile pbmProfile = IoFilterServiceUtils.findStoragePolicyByName(vmwareServiceFirst, "NBR_storage_policy");
                if (pbmProfile == null) {
                    PbmProfileId pbmProfileId = IoFilterServiceUtils.createPbm(vmwareServiceFirst);
                    if (pbmProfileId != null) {
                        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                                Lang.get("service.realtime.replication.setting.up.rtr.log.create.storage.policy", CREATE_TEXT, cluster.getName(), STATUS_COMPLETE, EMPTY_STRING));
                    } else {
                        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                                Lang.get("service.realtime.replication.setting.up.rtr.log.create.storage.policy", CREATE_TEXT, cluster.getName(), STATUS_FAILED,
                                        Lang.get("service.realtime.replication.setting.up.rtr.reason.text")));
                        countTotalFailed++;
                    }
                }
            }
            // A stop request ends the loop between VMs; already assigned VMs keep their policy.
            for (VirtualMachine virtualMachine : vmAssignedIoFilter) {
                if (isStopped(progressListener)) {
                    return;
                }
                VmwareDiscoveryItem discoveryItem = realtimeReplicationJobService.getVmwareDiscoveryItem(virtualMachine);
                VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
                VmwareService vmwareService = new VmwareService(hostInfo);
                Task taskAssignStoragePolicy = IoFilterServiceUtils.assignStoragePolicyToVirtualMachine(vmwareService, virtualMachine);
                // A failure whose message contains the localized storage-policy error text is
                // retried once; the retry's task then decides the logged outcome.
                if (taskAssignStoragePolicy != null && !"success".equalsIgnoreCase(taskAssignStoragePolicy.waitForTask())) {
                    String errorMessage = taskAssignStoragePolicy.getTaskInfo().getError().getLocalizedMessage();
                    if (errorMessage.contains(Lang.get("service.realtime.replication.setting.up.rtr.setting.storage.policy.failed.text"))) {
                        taskAssignStoragePolicy = IoFilterServiceUtils.assignStoragePolicyToVirtualMachine(vmwareService, virtualMachine);
                    }
                }
                // Logging also marks the VM as supporting real-time replication, saves it and
                // refreshes its discovery.
                addLogAssignOrRemoveStoragePolicy(activitySetupRtrService, virtualMachine, taskAssignStoragePolicy, true);
            }
        } catch (Exception e) {
            // Any exception ends the remaining assignments and is reported as a policy creation
            // failure for the cluster.
            alerter.error(e);
            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                    Lang.get("service.realtime.replication.setting.up.rtr.log.create.storage.policy", CREATE_TEXT, cluster.getName(), STATUS_FAILED,
                            Lang.get("service.realtime.replication.setting.up.rtr.reason.text")));
            countTotalFailed++;
        }
    }

    private void addLogAssignOrRemoveStoragePolicy(ActivitySetupRtrService activitySetupRtrService, VirtualMachine virtualMachine, Task task, boolean isAssign)
            throws Exception {
        String actionText = isAssign ? ASSIGN_TEXT : REMOVE_TEXT;
        boolean taskSuccess = true;
        if (task != null) {
            taskSuccess = "success".equalsIgnoreCase(task.waitForTask());
        }
        String status = STATUS_COMPLETE;
        if (!taskSuccess) {
            status = STATUS_FAILED;
            countTotalFailed++;
        }
        String errorMessage = EMPTY_STRING;
        if (!taskSuccess) {
            StringBuilder messageErrorFull = getStringBuilderErrorMessages(task.getTaskInfo().getError());
            errorMessage = messageErrorFull.toString();
            alerter.error(errorMessage);
        }
        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                Lang.get("service.realtime.replication.setting.up.rtr.log.storage.policy", actionText, virtualMachine.getName(), status, errorMessage));
        virtualMachine.setRealtimeReplicationSupported(isAssign);
        gr.save(virtualMachine);
        hypervisorDiscoveryService.refresh(virtualMachine, null);
    }

    /**
     * Keeps only DTOs whose cluster vid equals this cluster's vid and loads each VM by its numeric
     * identifier; a null cluster gives an empty list, and an identifier that is not a number
     * throws NumberFormatException.
     */
    private List<VirtualMachine> getVmAssignedIoFilter(Cluster cluster, List<VirtualMachineNodeDto> vmAssignedProductStoragePolicy) {
        List<VirtualMachine> virtualMachines = new ArrayList<>();
        for (VirtualMachineNodeDto virtualMachineNodeDto : vmAssignedProductStoragePolicy) {
            if (cluster != null && InventoryTypeService.toVid(cluster).equals(virtualMachineNodeDto.getClusterVid())) {
                virtualMachines.add(gr.get(VirtualMachine.class, Long.valueOf(virtualMachineNodeDto.getIdentifier())));
            }
        }
        return virtualMachines;
    }

    /**
     * Starts the upgrade with the given VIB URL and reports its outcome as an update result.
     */
    private boolean executeUpgradeIoFilter(ActivitySetupRtrService activitySetupRtrService, String vibUrl, Cluster cluster, ServiceInstance si, ClusterComputeResource clusterComputeResource)
            throws Exception {
        Task task = IoFilterServiceUtils.upgradeIoFilter(si, clusterComputeResource, vibUrl);
        return addLogActivityForUpdateIoFilter(activitySetupRtrService, cluster, task);
    }

    /**
     * Waits for the task and writes the update result to the report; a null task returns false
     * with no log and no counted failure, a failed task logs its fault text and counts a failure.
     */
    private boolean addLogActivityForUpdateIoFilter(ActivitySetupRtrService activitySetupRtrService, Cluster cluster, Task task) throws Exception {
        if (task == null) {
            return false;
        }
        if (!"success".equalsIgnoreCase(task.waitForTask())) {
            StringBuilder messageErrorFull = getStringBuilderErrorMessages(task.getTaskInfo().getError());
            String localizedMessage = messageErrorFull.toString();
            alerter.error(localizedMessage);
            if (localizedMessage.contains(MESSAGE_TEXT_API_ERROR)) {
                localizedMessage = Lang.get("service.realtime.replication.setting.up.rtr.reason.text");
                alerter.warn(localizedMessage);
            }
            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                    Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter", UPDATE_TEXT, cluster.getName(), STATUS_FAILED, localizedMessage));
            countTotalFailed++;
            return false;
        }
        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter", UPDATE_TEXT, cluster.getName(), STATUS_COMPLETE, EMPTY_STRING));
        return true;
    }

    /**
     * Unassigns the policy from the VMs recorded as assigned; any exception is only logged so the
     * uninstall in removeIoFilter still proceeds.
     */
    private void unassignVmToStoragePolicyInRemoveCluster(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto, ActivitySetupRtrService activitySetupRtrService, Cluster cluster,
            ClusterComputeResource clusterComputeResource, ProgressListener progressListener) throws Exception {
        List<VirtualMachine> vmAssignedIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineAssignedProductStoragePolicy());
        try {
            executeUnassignVirtualMachine(activitySetupRtrService, clusterComputeResource, vmAssignedIoFilter, progressListener);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * For each VM, builds a connection from its discovery item and removes the policy, and each
     * result is logged and sets the VM's flag to false; a stop request ends the loop between VMs.
     */
    private void executeUnassignVirtualMachine(ActivitySetupRtrService activitySetupRtrService, ClusterComputeResource clusterComputeResource, List<VirtualMachine> vmAssignedIoFilter,
            ProgressListener progressListener) throws Exception {
        for (VirtualMachine virtualMachine : vmAssignedIoFilter) {
            if (isStopped(progressListener)) {
                return;
            }
            VmwareDiscoveryItem discoveryItem = realtimeReplicationJobService.getVmwareDiscoveryItem(virtualMachine);
            VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
            VmwareService vmwareService = new VmwareService(hostInfo);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = Vm.newObject(virtualMachine.getMorId(), vmwareService);
            addLogAssignOrRemoveStoragePolicy(activitySetupRtrService, virtualMachine, IoFilterServiceUtils.removeStoragePolicyFromVirtualMachine(vmwareService, vmwareVm, clusterComputeResource),
                    false);
        }
    }

    /**
     * Removes the policy from VMs chosen for unassignment in this cluster; exceptions are logged
     * and never counted as failures here.
     */
    private void unassignVmToStoragePolicy(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto, ActivitySetupRtrService activitySetupRtrService, Cluster cluster,
            ClusterComputeResource clusterComputeResource, ProgressListener progressListener) {
        if (isStopped(progressListener)) {
            return;
        }
        List<VirtualMachine> vmUnassignedIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineUnAssignProductStoragePolicy());
        try {
            if (!vmUnassignedIoFilter.isEmpty()) {
                executeUnassignVirtualMachine(activitySetupRtrService, clusterComputeResource, vmUnassignedIoFilter, progressListener);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * For every disk vCenter reports as still using the filter, finds the local VM by its vCenter
     * UUID and removes the policy; a VM with several such disks is handled once per disk, each
     * with its own log line.
     */
    private void recheckDiskUseIoFilterToUnasssignVm(ActivitySetupRtrService activitySetupRtrService, ServiceInstance si, ClusterComputeResource clusterComputeResource) throws Exception {
        VirtualDiskId[] diskUseIofilter = IoFilterServiceUtils.checkDiskUseIoFilter(si, clusterComputeResource);
        if (diskUseIofilter != null) {
            for (int i = 0; i < diskUseIofilter.length; i++) {
                ManagedObjectReference vm = diskUseIofilter[i].getVm();
                com.vmware.vim25.mo.VirtualMachine vmwareVm = new com.vmware.vim25.mo.VirtualMachine(si.getServerConnection(), vm);
                VirtualMachine virtualMachine = gr.getByUuid(VirtualMachine.class, vmwareVm.getSummary().getConfig().getUuid());
                VmwareDiscoveryItem discoveryItem = realtimeReplicationJobService.getVmwareDiscoveryItem(virtualMachine);
                VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
                VmwareService vmwareService = new VmwareService(hostInfo);
                addLogAssignOrRemoveStoragePolicy(activitySetupRtrService, virtualMachine, IoFilterServiceUtils.removeStoragePolicyFromVirtualMachine(vmwareService, vmwareVm, clusterComputeResource),
                        false);
            }
        }
    }

    /**
     * Builds the download URL of the I/O filter bundle: the bundle folder is chosen by the first
     * host's version with the same string comparison as getVersionOfHost, and the URL combines the
     * local IP, a fixed port and the package path. A missing bundle returns null, which the
     * actions report as a missing VIB URL.
     */
    private String getVibUrl(Cluster cluster) {
        try {
            EsxHost esxHost = getFirstEsxHostInCluster(cluster);
            String version = gr.reattach(esxHost).getIdentityInfo().getVersion();
            alerter.l7info("service.realtime.replication.setting.up.rtr.version.cluster", cluster.getName(), version);
            // The version 7 bundle is the default and is replaced only when the host version sorts
            // at or above 8.0.0.0.
            String pakageStprageName = "iofilter-vaio7" + SLASH + realtimeReplicationJobService.getIoFilterBundleVaio7().getName();
            if (version != null && version.compareTo("8.0.0.0") >= 0) {
                pakageStprageName = "iofilter-vaio8" + SLASH + realtimeReplicationJobService.getIoFilterBundleVaio8().getName();
            }
            // The bundle is served from this machine's package site
            NetUtils.GetLocalIpResponse response = NetUtils.getLocalIp();
            String httpRoot = "http://" + response.getIp() + ":33087";
            String ioFilterBundlePath = "/c/packages" + SLASH + pakageStprageName;
            String link = httpRoot + ioFilterBundlePath;
            alerter.l7info("service.realtime.replication.setting.up.rtr.link.vib", cluster.getName(), version, link);
            return link;
        } catch (PackageStorageException e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Must be called before the thread starts; run() reads all of its inputs from this item.
     */
    public void setSettingUpRealtimeReplicationItem(final SetupRtrServiceItem settingUpItem) {
        setupRtrServiceItem = settingUpItem;
    }

    /**
     * Returns the first host in the service's cluster order, or null for a null cluster, a host
     * service failure (logged) or a cluster with no hosts.
     */
    private EsxHost getFirstEsxHostInCluster(Cluster cluster) {
        if (cluster == null) {
            return null;
        }

        Collection<EsxHost> hosts = null;
        try {
            hosts = esxHostService.getClusterContents(cluster);
        } catch (EsxHostServiceException e) {
            alerter.error(e);
        }
        if (null != hosts && !hosts.isEmpty()) {
            return hosts.iterator().next();
        }
        return null;
    }
}
