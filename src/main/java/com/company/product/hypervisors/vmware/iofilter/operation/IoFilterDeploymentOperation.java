/*
 * Runs the per-cluster setup of the SetupRtrService. prepareMapClusterAndAction turns a deployment
 * request into a map from each resolved Cluster to an install, update or remove action.
 * settingUpRealtimeReplicationService starts one runner thread per map entry, waits for them, then
 * records the activity status and raises a completion event. A shared RunnerThreadManager tracks
 * the runners, LOCK keeps stop checks and runner bookkeeping together, and one atomic flag
 * collects failures from every thread.
 */
package com.company.product.hypervisors.vmware.iofilter.operation;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceCompletedEvent;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceStartedEvent;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.RunnerThreadManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IoFilterDeploymentOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ActivitySetupRtrServiceService activitySetupRtrServiceService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    @Autowired
    private BeanFactory beanFactory;

    /**
     * There is one manager per component instance, and every call of
     * settingUpRealtimeReplicationService shares it.
     */
    private final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();

    /**
     * Guards the runner manager, so that a stop check followed by addRunner or resetRunner cannot
     * interleave with another thread's add or reset.
     */
    private final Object LOCK = new Object();

    /**
     * The name is fixed, so every caller that locks with it contends for the same lock.
     */
    private static final String SETUP_RTR_SERVICE_LOCK_IDENTIFIER = "SETUP_RTR_SERVICE_LOCK_IDENTIFIER";

    /**
     * Expects a non-null operation with a progress listener. settingStartEvent supplies only the
     * operation UUID. Unless the operation is stopped, the method blocks until every started
     * runner finishes.
     */
    public void settingUpRealtimeReplicationService(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto,
            Operation operation,
            ActivitySetupRtrService activitySetupRtrService, SetupRtrServiceStartedEvent settingStartEvent,
            Map<Cluster, SetupRtrServiceItem.ACTION_TYPE> informationClusterMap) throws Exception {
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        synchronized (LOCK) {
            // Clears any runner state left over from an earlier call before new runners are added.
            runnerThreadManager.resetRunner();
        }
        // Atomic because runner threads set it from their uncaught-exception handlers, and this
        // thread reads it after they finish.
        AtomicBoolean isFailed = new AtomicBoolean(false);
        try {
            if (isStopped(operation.getProgressListener())) {
                // Returning here still runs the finally block, but it skips the status update and
                // completion event below.
                return;
            }
            for (Map.Entry<Cluster, SetupRtrServiceItem.ACTION_TYPE> entry : informationClusterMap.entrySet()) {
                Cluster cluster = entry.getKey();
                SetupRtrServiceItem.ACTION_TYPE actionType = entry.getValue();
                if (isStopped(operation.getProgressListener())) {
                    break;
                }
                try {
                    // Looked up by name on each pass and cast. A lookup or cast error is caught
                    // below and counts as a failure for this cluster.
                    SetupRtrServiceRunner t = (SetupRtrServiceRunner) beanFactory
                            .getBean("SettingUpRealtimeReplicationRunner");
                    synchronized (LOCK) {
                        // Rechecked under LOCK, so the stop check and addRunner happen as one step
                        // relative to the reset in the finally block.
                        if (isStopped(operation.getProgressListener())) {
                            break;
                        }
                        runnerThreadManager.addRunner();
                    }
                    final SetupRtrServiceItem runRealtimeReplicationItem = new SetupRtrServiceItem()
                            .setRunnerThreadManager(runnerThreadManager)
                            .setCluster(cluster)
                            .setActionType(actionType)
                            .setIoFilterDeploymentInfoDto(ioFilterDeploymentInfoDto)
                            .setActivitySetupRtrService(activitySetupRtrService)
                            .setAccountInfo(accountInfo)
                            .setProgressListener(operation.getProgressListener());
                    t.setSettingUpRealtimeReplicationItem(runRealtimeReplicationItem);
                    // An exception escaping a runner thread is logged by its message and marks the
                    // whole run as failed.
                    t.setUncaughtExceptionHandler((thread, e) -> {
                        alerter.error(e.getMessage());
                        isFailed.set(true);
                    });
                    t.start();
                } catch (Throwable throwable) {
                    // If creating or starting one runner fails, the failure is logged and flagged,
                    // and the loop moves on to the next cluster.
                    isFailed.set(true);
                    alerter.error(throwable);
                }
            }
        } finally {
            // When the operation is not stopped, this waits for the registered runners; when it is
            // stopped, the manager is reset instead.
            if (!isStopped(operation.getProgressListener())) {
                runnerThreadManager.waitForRunners();
            } else {
                synchronized (LOCK) {
                    runnerThreadManager.resetRunner();
                }
            }
        }
        // Status precedence is FAILED, then STOPPED, then COMPLETED. For example, a stop with no
        // failures gives STOPPED, while a stop after a runner failure gives FAILED.
        activitySetupRtrServiceService.updateStatus(settingStartEvent.getOperationUuid(),
                isFailed.get() ? Activity.STATUS.FAILED
                        : isStopped(operation.getProgressListener()) ? Activity.STATUS.STOPPED
                                : Activity.STATUS.COMPLETED,
                null);
        // The event gets only FAILED or COMPLETED, the two statuses its constructor accepts, so a
        // stopped run with no failures is reported as COMPLETED.
        SetupRtrServiceCompletedEvent setupRtrServiceCompletedEvent = new SetupRtrServiceCompletedEvent(
                settingStartEvent.getOperationUuid(),
                isFailed.get() ? Activity.STATUS.FAILED
                        : Activity.STATUS.COMPLETED);

        alerter.eventInfo(
                EventConstants.SOURCE.SETUP_RTR_SERVICE,
                setupRtrServiceCompletedEvent);
    }

    /**
     * Resolves each listed cluster by its numeric identifier and tags it by the list it came from.
     * The loops run install, upgrade, then delete, so for equal keys the later action replaces the
     * earlier one; a cluster in both the install and delete lists ends as REMOVE. A null list or a
     * non-numeric identifier throws.
     */
    public Map<Cluster, SetupRtrServiceItem.ACTION_TYPE> prepareMapClusterAndAction(
            IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto) {
        List<ClusterNodeDto> installedIoFilters = ioFilterDeploymentInfoDto.getClusterInstallIoFilter();
        List<ClusterNodeDto> upgradedIoFilters = ioFilterDeploymentInfoDto.getClusterUpgradedIoFilter();
        List<ClusterNodeDto> removedIoFilters = ioFilterDeploymentInfoDto.getClusterDeletedIoFilter();
        Map<Cluster, SetupRtrServiceItem.ACTION_TYPE> informationClusterMap = new HashMap<>();
        for (ClusterNodeDto item : installedIoFilters) {
            Cluster cluster = gr.get(Cluster.class, Long.valueOf(item.getIdentifier()));
            informationClusterMap.put(cluster, SetupRtrServiceItem.ACTION_TYPE.INSTALL);
        }
        for (ClusterNodeDto item : upgradedIoFilters) {
            Cluster cluster = gr.get(Cluster.class, Long.valueOf(item.getIdentifier()));
            informationClusterMap.put(cluster, SetupRtrServiceItem.ACTION_TYPE.UPDATE);
        }
        for (ClusterNodeDto item : removedIoFilters) {
            Cluster cluster = gr.get(Cluster.class, Long.valueOf(item.getIdentifier()));
            informationClusterMap.put(cluster, SetupRtrServiceItem.ACTION_TYPE.REMOVE);
        }
        return informationClusterMap;
    }

    /**
     * Reads the listener's flag on every call, so a stop requested mid-run is seen at the next
     * check.
     */
    private boolean isStopped(ProgressListener progressListener) {
        return progressListener.isStopped();
    }

    /**
     * Builds the lock owner from a localized description with the action name inserted.
     */
    protected static LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("service.realtime.replication.setting.up.rtr.info.lock",
                actionName));
    }

    public LockResult lockIdentifierExclusively(
            String identifier,
            LockOwner owner,
            @N Integer retryCount,
            @N Integer retryDelay,
            LockingConstants.LOCK_REASON lockReason) throws LockServiceException {
        // Builds an exclusive request with the given retry settings and reason. The service's
        // result then goes through LockUtils.assertLocked before being returned.
        LockResult result = lockService.lock(
                LockRequest.exclusive(identifier, owner, retryCount, retryDelay, lockReason));
        return LockUtils.assertLocked(result);
    }

    public String getSetupRtrServiceLockIdentifier() {
        return SETUP_RTR_SERVICE_LOCK_IDENTIFIER;
    }

    public LockOwner getLockOwner() {
        return toLockOwner(Lang.get("service.realtime.replication.setting.up.rtr.lock"));
    }

    public String getRealtimeReplicationServiceSetupInfo(Long activitySetupRtrServiceId) {
        // Loads the activity by its id through the resolver and returns its reports text.
        ActivitySetupRtrService activitySetupRtrService = gr.get(ActivitySetupRtrService.class,
                activitySetupRtrServiceId);
        return activitySetupRtrService.getReports();
    }
}
