/*
 * Turns repository call responses into alarms, alerts and low-space warnings, and builds progress
 * listeners that push progress to a repository or backup object and, optionally, to one event. It
 * also builds lock request batches covering transporter hosts, repositories, federated members,
 * backup objects and savepoints. Each batch is sent to lockService in a single call, and the
 * transporter hosts are powered on once every lock is granted. Subclasses call these helpers and
 * release the returned LockContainer themselves. The remaining helpers stop processes that depend
 * on a repository, build volume info requests for hosts deployed on AWS, choose alarms for
 * immutable-lock repositories, and revert repository metadata under an exclusive lock.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.physical.bmr.core.services.BareMetalRecoveryService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.EventError154;
import com.company.product.services.backup.core.event.EventError22;
import com.company.product.services.backup.core.event.EventError250;
import com.company.product.services.backup.core.event.EventError251;
import com.company.product.services.backup.core.event.EventError283;
import com.company.product.services.backup.core.event.EventError292;
import com.company.product.services.backup.core.event.EventError293;
import com.company.product.services.backup.core.event.EventError340;
import com.company.product.services.backup.core.event.EventError370;
import com.company.product.services.backup.core.event.EventError39;
import com.company.product.services.backup.core.event.EventError46;
import com.company.product.services.backup.core.event.EventError47;
import com.company.product.services.backup.core.event.EventError48;
import com.company.product.services.backup.core.event.EventError49;
import com.company.product.services.backup.core.event.EventError50;
import com.company.product.services.backup.core.event.EventError51;
import com.company.product.services.backup.core.event.EventError52;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.event.EventError84;
import com.company.product.services.backup.core.event.EventError95;
import com.company.product.services.backup.core.event.EventError97;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractObjectProgressReportingRequest;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.Response;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.StopAllJobVmsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The Class AbstractRepositoryOperation.
 */
public abstract class AbstractRepositoryOperation
{
    /** The constant TRANSPORTER_LOCK_RETRY_COUNT. */
    private static final int TRANSPORTER_LOCK_RETRY_COUNT = 5;

    /** The constant TRANSPORTER_LOCK_RETRY_DELAY. */
    private static final int TRANSPORTER_LOCK_RETRY_DELAY = 6000;

    /** The constant LOCK_RETRY_COUNT. */
    private static final int LOCK_RETRY_COUNT = 5;

    /** The constant LOCK_RETRY_DELAY. */
    private static final int LOCK_RETRY_DELAY = 6000;

    /** The alerter. */
    @Autowired
    @Qualifier("AlerterBackup")
    protected Alerter alerter;

    /** The generic resolver. */
    @Autowired
    protected GenericResolver gr;

    /** The repository service. */
    @Autowired
    protected BackupRepositoryService repositoryService;

    /** The lock service. */
    @Autowired
    protected LockService lockService;

    /** The operation service. */
    @Autowired
    protected OperationService operationService;

    /** The backup discovery service. */
    @Autowired
    protected BackupDiscoveryService backupDiscoveryService;

    /** The branding resolver. */
    @Autowired
    protected BrandingResolver brandingResolver;

    /** The job service. */
    @Autowired
    protected JobService jobService;

    /** The backup object service. */
    @Autowired
    protected BackupObjectService backupObjectService;

    /** The volatile object service. */
    @Autowired
    protected VolatileObjectService volatileObjectService;

    /** The transporter service. */
    @Autowired
    protected TransporterService transporterService;

    /** The settings service. */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /** The self backup service. */
    @Autowired
    private SelfBackupService selfBackupService;

    /** The Savepoint service. */
    @Autowired
    protected SavepointService savepointService;

    /** The backup service. */
    @Autowired
    protected BackupService backupService;
    /**
     * The ict service.
     */
    @Autowired
    protected IctService ictService;

    /**
     * The remove backup object operation.
     */
    @Autowired
    protected RemoveBackupObjectOperation removeBackupObjectOperation;

    /**
     * The bare metal recovery service.
     */
    @Autowired
    private BareMetalRecoveryService bareMetalRecoveryService;

    /**
     * Handle repository response.
     *
     * @param br the br
     * @param response the response
     * @param skipInconsistentAlarm the skip inconsistent alarm
     * @param silent the silent
     * @param preferredErrorTarget the preferred error target
     */
    protected void handleRepositoryResponse(
        BackupRepository br,
        RepositoryCallResponse response,
        boolean skipInconsistentAlarm,
        boolean silent,
        AbstractRequest.ERROR_TARGET preferredErrorTarget
    )
    {
        // Everything below reads state info, maintenance info and stats from the reattached
        // instance, not from the argument.
        br = gr.reattach(br);

        // These three pending-change flags only choose the alert title in the ALERT branch. Create
        // takes precedence over edit, edit over import, and when none is pending the fourth title
        // key is used.
        boolean isEdit = br.getStateInfo().getChangeStatus().changeIsPending();
        boolean isCreate = br.getStateInfo().getChangeStatus().createIsPending();
        boolean isImport = br.getStateInfo().getChangeStatus().importIsPending();
        // True only for REPO_CORRUPTED or REPO_NOT_EXIST on a repository that supports immutable
        // object lock.
        boolean canRepairRepository = canRepairRepository(br, response);

        // Check if we need to override result
        if ((!preferredErrorTarget.isAlarm()) && canRepairRepository)
        {
            // A repairable result is always reported as an alarm, even when the caller asked for
            // an alert, so that it reaches the immutable-lock mapping. Example: REPO_CORRUPTED
            // with ALERT requested on a repository supporting immutable object lock switches the
            // target to ALARM.
            preferredErrorTarget = AbstractRequest.ERROR_TARGET.ALARM;
        }

        // Only an OK result clears these alarms. Any other result leaves older alarms in place and
        // may add one in the switch below.
        if (response.getResult().equals(REPOSITORY_RESULT.OK))
        {
            // clear any repo related alarms
            alerter.clearAlarmsForItem(br, EventError46.class, EventError47.class, EventError48.class, EventError49.class, EventError50.class,
                EventError51.class, EventError52.class, EventError83.class, EventError283.class, EventError250.class, EventError251.class);
        }

        // alarm if repository is inconsistent, otherwise clear inconsistency alarms
        if (!skipInconsistentAlarm)
        {
            // Consistency is checked on every call whatever the result, unless the caller asked to
            // skip it.
            if (!br.getStateInfo().getConsistent())
            {
                // When maintenance was interrupted, an EventError154 is raised; otherwise an
                // EventError84 carrying the self-heal desired flag. The silent flag marks either
                // one as transient instead of suppressing it.
                alerter.alarmError(EventConstants.SOURCE.BACKUP, (br.getStateInfo().getMaintenanceInterrupted() ? new EventError154(br, brandingResolver).setTransient(silent) : new EventError84(br, br.getMaintenanceInfo().getSelfHealDesired()).setTransient(
                    silent)));
            }
            else
            {
                // EventError340 is cleared here as well, although this method never raises it.
                alerter.clearAlarmsForItem(br, EventError84.class, EventError154.class, EventError340.class);
            }
        }

        // low space error/warning
        BackupRepositoryStats stats = br.getStats();
        // Without stats, neither low-space check runs and any existing EventError39 or
        // EventError22 for this repository stays as it is.
        if (stats != null)
        {
            // Both thresholds are read from settings on every call, so a changed setting applies
            // from the next response on.
            final Integer minFreeSpacePercent = settingsService.getIntegerValue("system.repository.min.free.space.percent");
            final Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
            if (stats.isFreeLowerPercent(minFreeSpacePercent))
            {
                // The existing EventError39 for this repository is cleared first, then a new
                // warning is raised carrying the current percent threshold.
                alerter.clearAlarmsForItem(br, EventError39.class);
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError39(br, minFreeSpacePercent).setTransient(silent));
            }
            else
            {
                alerter.clearAlarmsForItem(br, EventError39.class);
            }

            // The absolute-bytes check is independent of the percent check, so both warnings can
            // be active at the same time.
            if (stats.isFreeLowerAbs(minFreeSpaceByte))
            {
                alerter.clearAlarmsForItem(br, EventError22.class);
                alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError22(br, minFreeSpaceByte).setTransient(silent));
            }
            else
            {
                alerter.clearAlarmsForItem(br, EventError22.class);
            }
        }

        try
        {
            // Only ALERT and ALARM are handled. Any other target throws
            // FeatureNotSupportedException, except when silent, in which case it is ignored.
            switch (preferredErrorTarget)
            {
                case ALERT:
                    // For alerts, silent suppresses the alert entirely; for alarms it only marks
                    // them transient.
                    if (!silent)
                    {
                        String alertText = getRepositoryResponseAlertText(br, response);
                        // A null text, returned for OK, CALL_STOPPED and CALL_CANNOT_RESUME, means
                        // no alert is attached.
                        if (alertText != null)
                        {
                            // The title key follows the pending-change flags read above, and the
                            // body is the result-specific text.
                            Alert alert = new Alert(0L,
                                Lang.get(
                                    isCreate ?
                                    "services.backup.alert.title1" :
                                    isEdit ? "services.backup.alert.title2" : isImport ? "services.backup.alert.title4" : "services.backup.alert.title3"),
                                alertText
                            );
                            // A RepositoryServiceException thrown here is caught below and only
                            // logged, so it never reaches the caller.
                            repositoryService.attachAlert(br, alert);
                        }
                    }
                    break;
                case ALARM:
                    // canRepairRepository is passed on so that a repairable REPO_CORRUPTED or
                    // REPO_NOT_EXIST gets the immutable-lock specific alarm instead of the plain
                    // one.
                    AbstractEvent alarm = getRepositoryResponseAlarm(br, response, canRepairRepository);
                    // Null for results that have no alarm, such as OK, NO_FREE_SPACE or
                    // MAINTENANCE_IN_PROGRESS.
                    if (alarm != null)
                    {
                        alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm.setTransient(silent));
                    }
                    break;
                default:
                    if (!silent)
                    {
                        throw new FeatureNotSupportedException("unknown error target " + preferredErrorTarget);
                    }
                    break;
            }
        }
        catch (RepositoryServiceException e)
        {
            // A failure while attaching an alert is logged rather than thrown, so the caller
            // cannot tell whether the alert was stored.
            alerter.error(e);
        }
    }

    /**
     * Gets repository response alert text.
     *
     * @param br the br
     * @param response the response
     * @return the repository response alert text
     */
    protected String getRepositoryResponseAlertText(BackupRepository br, RepositoryCallResponse response)
    {

        // Uses the desired transporter host, whereas getRepositoryResponseAlarm uses the current
        // one. Its name is read only for TRANSPORTER_UNAVAILABLE, PATH_INSUFFICIENT_PERMISSION and
        // SHARE_UNREACHABLE.
        TransporterHost th = br.getTransporterHostDesired();

        String alertText = null;
        // Every result listed maps to one localized text or to null. A REPOSITORY_RESULT value
        // missing from this switch reaches the default and throws, so a new value has to be added
        // here and in getRepositoryResponseAlarm.
        switch (response.getResult())
        {
            case TRANSPORTER_UNAVAILABLE:
                alertText = Lang.get("services.backup.alert.text2", th.getName());
                break;
            case PATH_NOT_EXIST:
                alertText = Lang.get("services.backup.alert.text3", br.getPathDesired());
                break;
            case PATH_INSUFFICIENT_PERMISSION:
                alertText = Lang.get("services.backup.alert.text6", th.getName(), br.getPathDesired());
                break;
            case SHARE_UNREACHABLE:
                alertText = Lang.get("services.backup.alert.text4", br.getPathDesired(), th.getName());
                break;
            case SHARE_INCORRECT_CREDENTIALS:
                // Cloud repositories get a text containing the desired path. All other
                // repositories reuse the error50 notification text, built from the inventory vid
                // and the desired name.
                alertText = BackupRepository.TYPE.isCloudRepository(br.getType()) ?
                    Lang.get("services.backup.alert.text5", br.getPathDesired()) :
                    Lang.get("notification.error50.text", InventoryTypeService.toVid(br), br.getNameDesired());
                break;
            case REPO_CORRUPTED:
                alertText = Lang.get("services.backup.alert.text7");
                break;
            case REPO_NOT_EXIST:
                alertText = Lang.get("services.backup.alert.text8", br.getPathDesired());
                break;
            case REPO_IN_USE:
                alertText = Lang.get("services.backup.alert.text10");
                break;
            case MAINTENANCE_IN_PROGRESS:
                alertText = Lang.get("services.backup.alert.text11", br.getNameDesired());
                break;
            case REPO_EXIST:
                alertText = Lang.get("services.backup.alert.text12", br.getPathDesired());
                break;
            case INCORRECT_ENCRYPTION_PASSWORD:
                alertText = Lang.get("services.backup.alert.text13");
                break;
            case NO_FREE_SPACE:
                // The text embeds the fixed CommonConstants.MIN_BR_DEFAULT_FREE_SPACE_BYTE
                // rendered by prettyBytes, not the settings thresholds used for the low-space
                // warnings.
                alertText = Lang.get("services.backup.alert.text14", RenderingUtils.prettyBytes(CommonConstants.MIN_BR_DEFAULT_FREE_SPACE_BYTE));
                break;
            case HPE_CONNECTION_UNAVAILABLE:
                alertText = Lang.get("services.backup.alert.text15", br.getConnectionTypeDesired());
                break;
            case HPE_CATALYST_STORE_NOT_EXIST:
                alertText = Lang.get("services.backup.alert.text16", br.getCatalystStoreNameDesired());
                break;
            case NAS_INSUFFICIENT_RESOURCES:
                alertText = Lang.get("services.backup.alert.text17");
                break;
            // These three results leave the text null, which callers read as "no alert".
            case CALL_STOPPED:
            case CALL_CANNOT_RESUME:
            case OK:
                break;
            case REPO_SHIFTED:
                alertText = Lang.get("services.backup.alert.text18");
                break;
            case REPO_IN_OTHER_TENANT:
                alertText = Lang.get("services.backup.alert.text19");
                break;
            case WORM_NOT_SUPPORTED:
            case RETENTION_LOCK_NOT_SUPPORTED:
                // Only NEC_HYDRASTOR selects the WORM and hydrastor wording. Every other device
                // type gets the retention-lock and dellemc wording inside the same message.
                String feature = Lang.get(BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType() ? "name.immutability.config.worm" : "name.immutability.config.retention.lock");
                String device = Lang.get(BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType() ? "name.hydrastor" : "name.dellemc");
                alertText = Lang.get("notification.error370.title", feature, device);
                break;
            case OTHER:
                alertText = Lang.get("services.backup.alert.text9", br.getNameDesired());
                break;
            default:
                // Reached only by results that have no case above.
                throw new FeatureNotSupportedException("Unsupported repository result: " + response.getResult());
        }

        return alertText;
    }

    /**
     * Gets repository response alarm.
     *
     * @param br the br
     * @param response the response
     * @param canRepairRepository the can repair repository
     * @return the repository response alarm
     */
    protected AbstractEvent getRepositoryResponseAlarm(BackupRepository br, RepositoryCallResponse response, boolean canRepairRepository)
    {

        // Uses the current transporter host, not the desired one; it is passed into EventError46,
        // EventError51 and EventError49.
        TransporterHost th = br.getTransporterHost();

        AbstractEvent alarm = null;

        // Results with no alarm leave the value null, and handleRepositoryResponse then raises
        // nothing. An unlisted result throws, as in getRepositoryResponseAlertText.
        switch (response.getResult())
        {
            case TRANSPORTER_UNAVAILABLE:
                alarm = new EventError46(br, th);
                break;
            case PATH_NOT_EXIST:
                alarm = new EventError48(br);
                break;
            case PATH_INSUFFICIENT_PERMISSION:
                alarm = new EventError51(br, th);
                break;
            case SHARE_UNREACHABLE:
                alarm = new EventError49(br, th);
                break;
            case SHARE_INCORRECT_CREDENTIALS:
                alarm = new EventError50(br);
                break;
            case REPO_CORRUPTED:
                // When repair is possible, the choice is delegated with isJobRunning false, which
                // can yield EventError250, EventError251 or EventError52. Otherwise the plain
                // EventError52 is used.
                if (canRepairRepository)
                {
                    alarm = getErrorAlarmRelatedToImmutableLockRepository(br, response.getResult(), false);
                }
                else
                {
                    alarm = new EventError52(br);
                }
                break;
            // When repair is possible, the delegate returns EventError250 for a repository with
            // non-local immutable lock, or EventError47 otherwise; otherwise EventError47
            // directly.
            case REPO_NOT_EXIST:
                if (canRepairRepository)
                {
                    alarm = getErrorAlarmRelatedToImmutableLockRepository(br, response.getResult(), false);
                }
                else
                {
                    alarm = new EventError47(br);
                }
                break;
            // Both results share EventError97.
            case REPO_IN_USE:
            case REPO_IN_OTHER_TENANT:
                alarm = new EventError97(br);
                break;
            // These results produce no alarm, although the alert path has a text for each of them.
            case MAINTENANCE_IN_PROGRESS:
            case REPO_EXIST:
            case INCORRECT_ENCRYPTION_PASSWORD:
            case NO_FREE_SPACE:
                break;
            case OK:
                break;
            case CALL_STOPPED:
            case CALL_CANNOT_RESUME:
                break;
            case HPE_CONNECTION_UNAVAILABLE:
                alarm = new EventError292(br);
                break;
            case HPE_CATALYST_STORE_NOT_EXIST:
                alarm = new EventError293(br);
                break;
            // This is the same event class that handleRepositoryResponse raises for an
            // inconsistent repository whose maintenance was interrupted.
            case REPO_SHIFTED:
                alarm = new EventError154(br, brandingResolver);
                break;
            case WORM_NOT_SUPPORTED:
            case RETENTION_LOCK_NOT_SUPPORTED:
                alarm = new EventError370(br);
                break;
            case OTHER:
                alarm = new EventError283(br);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported repository result: " + response.getResult());
        }

        return alarm;
    }

    /**
     * Gets progress listener.
     *
     * @param toCreate the to create
     * @param br the br
     * @param eventType the event type
     * @param deadline the deadline
     * @return the progress listener
     */
    protected ProgressListener getProgressListener(@N AbstractEvent toCreate, final BackupRepository br, PlatformEventConstants.TYPE eventType, @N DateTime deadline)
    {
        // Uses a finish value of 100, so progress runs from 0 to 100.
        return getProgressListener(toCreate, br, eventType, deadline, 100);
    }

    /**
     * Gets progress listener.
     *
     * @param toCreate the to create
     * @param br the br
     * @param eventType the event type
     * @param deadline the deadline
     * @param progressFinish the progress finish
     * @return the progress listener
     */
    protected ProgressListener getProgressListener(@N AbstractEvent toCreate, final BackupRepository br, PlatformEventConstants.TYPE eventType, @N DateTime deadline, int progressFinish)
    {

        // The event is created once, when the listener is built: as an event when eventType is
        // EVENT, otherwise as alarm info. With a null toCreate only the repository progress is
        // updated.
        Event event = (toCreate != null ? (eventType == PlatformEventConstants.TYPE.EVENT ? alerter.eventInfo(EventConstants.SOURCE.BACKUP, toCreate) : alerter.alarmInfo(EventConstants.SOURCE.BACKUP, toCreate)) : null);
        // The system account is created once, and its tenant is reused for every progress
        // callback.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // Each progress value between 0 and progressFinish runs a closure under the system
        // account. Failures from setProgress or from the event update are logged rather than
        // thrown, so a failed update does not end the listener. The parent stop listener reports a
        // stop once the deadline has passed; a null deadline never stops.
        return ProgressListener.create(0, progressFinish, progress -> new RunAsClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                try
                {
                    repositoryService.setProgress(br, progress);
                }
                catch (RepositoryServiceException e)
                {
                    alerter.error(e);
                }

                // Only updated when an event was created at build time.
                if (event != null)
                {
                    try
                    {
                        alerter.updateProgressAndDescription(event, progress, null);
                    }
                    catch (EventServiceException e)
                    {
                        alerter.error(e);
                    }
                }

                return null;
            }
        }.runAsSystemNoException(accountInfo.getTenantIdentifier())
        ).setParentStopListener(() -> deadline != null && deadline.isBeforeNow());
    }

    /**
     * Gets progress listener.
     *
     * @param toCreate the to create
     * @param bo the bo
     * @param eventType the event type
     * @return the progress listener
     */
    protected ProgressListener getProgressListener(@N AbstractEvent toCreate, final BackupObject bo, PlatformEventConstants.TYPE eventType)
    {

        // Same flow as the repository variant, but it writes progress to the backup object, uses a
        // fixed 0 to 100 range and has no deadline-based stop listener.
        Event event = (toCreate != null ? (eventType == PlatformEventConstants.TYPE.EVENT ? alerter.eventInfo(EventConstants.SOURCE.BACKUP, toCreate) : alerter.alarmInfo(EventConstants.SOURCE.BACKUP, toCreate)) : null);
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        return ProgressListener.create(0, 100, progress -> new RunAsClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                try
                {
                    backupObjectService.setProgress(bo, progress);
                }
                catch (BackupObjectServiceException e)
                {
                    alerter.error(e);
                }

                if (event != null)
                {
                    try
                    {
                        alerter.updateProgressAndDescription(event, progress, null);
                    }
                    catch (EventServiceException e)
                    {
                        alerter.error(e);
                    }
                }

                return null;
            }
        }.runAsSystemNoException(accountInfo.getTenantIdentifier())
        );
    }

    /**
     * To lock owner.
     *
     * @param actionName the action name
     * @return the lock owner
     */
    protected LockOwner toLockOwner(String actionName)
    {
        // The owner is a localized label built from the action name.
        return LockOwner.create(Lang.get("services.backup.repo.lock.owner.base", actionName));
    }

    /**
     * Create all lock and return {@link LockContainer}
     *
     * @param br the br
     * @param owner the owner
     * @param bindToThread the bind to thread
     * @param lockReason the lock reason
     * @return the lock container
     * @throws LockServiceException the lock service exception
     */
    protected LockContainer lockBackupRepositoryOnlyExclusively(BackupRepository br, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws LockServiceException
    {
        // Locks the repository alone, with no transporter host, federated parent or members, and
        // no retry count or delay, unlike lock(BackupRepository, ...). No transporter is powered
        // on.
        LockRequest requestBr = LockRequest.exclusive(br, owner, bindToThread, lockReason);
        LockContainer lockContainer = lockService.lock(CollectionUtils.arl(requestBr), null);
        LockUtils.assertLocked(lockContainer);
        return lockContainer;
    }

    /**
     * Lock exclusively.
     *
     * @param br the br
     * @param owner the owner
     * @param lockReason the lock reason
     * @return the lock container
     * @throws LockServiceException the lock service exception
     * @throws BackupServiceException the backup service exception
     */
    protected LockContainer lockExclusively(BackupRepository br, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
    {
        // lock returns early with a container that may not be fully granted, so this assertLocked
        // call is the step that judges that container before it reaches the caller.
        LockContainer lockContainer = lock(br, owner, true, true, lockReason);
        LockUtils.assertLocked(lockContainer);

        return lockContainer;
    }

    /**
     * Lock exclusively.
     *
     * @param backupRepositories the backup repositories
     * @param owner the owner
     * @param lockReason the lock reason
     * @return the lock container
     * @throws LockServiceException the lock service exception
     * @throws BackupServiceException the backup service exception
     */
    protected LockContainer lockExclusively(List<BackupRepository> backupRepositories, LockOwner owner, LockingConstants.LOCK_REASON lockReason)
        throws LockServiceException, BackupServiceException
    {

        // The container stays null until the single lockService call below returns.
        LockContainer lockContainer = null;
        List<LockRequest> lockRequests = new ArrayList<>();

        // One exclusive, thread-bound request per repository, without retry settings, transporter
        // hosts or federation handling. An empty list sends an empty request list.
        for (BackupRepository br : backupRepositories)
        {
            LockRequest requestSp = LockRequest.exclusive(br, owner, true, lockReason);
            lockRequests.add(requestSp);
        }
        lockContainer = lockService.lock(lockRequests, null);

        LockUtils.assertLocked(lockContainer);
        return lockContainer;
    }

    /**
     * Lock shared.
     *
     * @param br the br
     * @param owner the owner
     * @param lockReason the lock reason
     * @return the lock container
     * @throws LockServiceException the lock service exception
     * @throws BackupServiceException the backup service exception
     */
    protected LockContainer lockShared(BackupRepository br, LockOwner owner, final LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
    {
        // Same path as lockExclusively, with the repository requested shared instead of exclusive.
        LockContainer lockContainer = lock(br, owner, false, true, lockReason);
        LockUtils.assertLocked(lockContainer);
        return lockContainer;
    }

    /**
     * Lock.
     *
     * @param br the br
     * @param owner the owner
     * @param exclusive the exclusive
     * @param bindToThread the bind to thread
     * @param lockReason the lock reason
     * @return the lock container
     * @throws BackupServiceException the backup service exception
     */
    protected LockContainer lock(BackupRepository br, LockOwner owner, boolean exclusive, boolean bindToThread, final LockingConstants.LOCK_REASON lockReason)
        throws BackupServiceException
    {
        LockContainer lockContainer = null;
        try
        {
            List<BackupRepository> repositories = new ArrayList<>();
            List<LockRequest> lockRequests = new ArrayList<>();
            List<TransporterHost> transporterHosts = new ArrayList<>();
            // The requested repository always comes first. For a federated repository its members
            // are added next, each with its own host and repository lock.
            repositories.add(br);

            if (br.isFederatedRepository())
            {
                repositories.addAll(backupService.getAllFederatedRepositoryMember(br));
            }

            // A member also takes a shared lock on its parent federated repository, loaded by id,
            // in addition to its own lock.
            if (br.isFederatedRepositoryMember())
            {
                LockRequest requestFbr = LockRequest.shared(
                    gr.get(BackupRepository.class, br.getFederatedRepositoryId()),
                    owner,
                    bindToThread,
                    LOCK_RETRY_COUNT,
                    LOCK_RETRY_DELAY,
                    lockReason
                );
                lockRequests.add(requestFbr);
            }

            // Example: a federated parent P with members M1 and M2, exclusive true, gives
            // exclusive P, shared host of M1, exclusive M1, shared host of M2, exclusive M2, which
            // is five requests. The parent gets no host lock.
            for (BackupRepository repository : repositories)
            {
                TransporterHost th = repository.getTransporterHostDesired();

                if (!repository.isFederatedRepository())
                {
                    LockRequest requestTh = LockRequest.shared(th, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
                    lockRequests.add(requestTh);
                    transporterHosts.add(th);
                }

                LockRequest requestBr = exclusive ?
                    LockRequest.exclusive(repository, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason) :
                    LockRequest.shared(repository, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
                lockRequests.add(requestBr);
            }

            // All requests go to lockService in one call.
            lockContainer = lockService.lock(lockRequests, null);

            // When not every request was granted, the container is returned without powering on
            // any transporter, and the caller decides what to do.
            if (!lockContainer.areAllGranted())
            {
                return lockContainer;
            }

            // Transporters are powered on only after every lock is held. A power-on failure goes
            // to the catch below, which releases all locks.
            for (TransporterHost th : transporterHosts)
            {
                handleAfterLock(th);
            }
            return lockContainer;
        }
        catch (Throwable t)
        {
            // Any Throwable, whether from building requests, locking or power-on, releases what
            // the container holds and is rethrown wrapped in BackupServiceException.
            lockService.unlock(lockContainer);
            throw new BackupServiceException(t);
        }
    }

    /**
     * Lock exclusively.
     *
     * @param bo the bo
     * @param owner the owner
     * @param lockReason the lock reason
     * @return the lock container
     * @throws LockServiceException the lock service exception
     * @throws BackupServiceException the backup service exception
     */
    protected LockContainer lockExclusively(
        BackupObject bo,
        LockOwner owner,
        final LockingConstants.LOCK_REASON lockReason
    )
        throws LockServiceException, BackupServiceException
    {

        // Exclusivity applies only to the backup object; its hosts and repositories are always
        // locked shared by lock.
        LockContainer lockContainer = lock(bo, owner, true, true, lockReason);
        LockUtils.assertLocked(lockContainer);
        return lockContainer;
    }

    /**
     * Lock shared.
     *
     * @param bo the bo
     * @param owner the owner
     * @param lockReason the lock reason
     * @return the lock container
     * @throws LockServiceException the lock service exception
     * @throws BackupServiceException the backup service exception
     */
    protected LockContainer lockShared(
        BackupObject bo,
        LockOwner owner,
        final LockingConstants.LOCK_REASON lockReason
    )
        throws LockServiceException, BackupServiceException
    {

        // Same as lockExclusively for the object, but the object itself is also shared.
        LockContainer lockContainer = lock(bo, owner, false, true, lockReason);
        LockUtils.assertLocked(lockContainer);
        return lockContainer;
    }

    /**
     * Lock.
     *
     * @param bo the bo
     * @param owner the owner
     * @param exclusive the exclusive
     * @param bindToThread the bind to thread
     * @param lockReason the lock reason
     * @return the lock container
     * @throws BackupServiceException the backup service exception
     */
    protected LockContainer lock(
        BackupObject bo,
        LockOwner owner,
        boolean exclusive,
        boolean bindToThread,
        final LockingConstants.LOCK_REASON lockReason
    )
        throws BackupServiceException
    {

        LockContainer lockContainer = null;

        try
        {

            List<LockRequest> lockRequests = new ArrayList<>();
            List<TransporterHost> transporterHosts = new ArrayList<>();
            List<BackupRepository> backupRepositories = new ArrayList<>();
            // The object's repository is reattached before its federation flag and hosts are read.
            BackupRepository br = gr.reattach(bo.getRepository());
            backupRepositories.add(br);

            if (br.isFederatedRepository())
            {
                // Members come from backupObjectService for this object, and each member's desired
                // transporter host is collected. The federated repository's own host is not
                // collected.
                List<BackupRepository> backupRepositoryMembers = backupObjectService.getFederatedRepositoryMembers(bo);
                for (BackupRepository backupRepository : backupRepositoryMembers)
                {
                    transporterHosts.add(backupRepository.getTransporterHostDesired());
                    backupRepositories.add(backupRepository);
                }
            }
            else
            {
                transporterHosts.add(br.getTransporterHostDesired());
            }

            // The list is ordered as shared host locks, then shared repository locks, then the
            // object lock. Example: a non-federated repository with exclusive true gives shared
            // host, shared repository, exclusive object.
            for (TransporterHost transporterHost : transporterHosts)
            {
                LockRequest requestTh = LockRequest.shared(transporterHost, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
                lockRequests.add(requestTh);
            }

            for (BackupRepository backupRepository : backupRepositories)
            {
                LockRequest requestBr = LockRequest.shared(backupRepository, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
                lockRequests.add(requestBr);
            }

            // The object request carries no retry count or delay, unlike the host and repository
            // requests.
            LockRequest requestBo = exclusive ?
                LockRequest.exclusive(bo, owner, bindToThread, lockReason) :
                LockRequest.shared(bo, owner, bindToThread, lockReason);
            lockRequests.add(requestBo);

            lockContainer = lockService.lock(lockRequests, null);

            // A partial grant is returned as is, and transporters are powered on only after a full
            // grant.
            if (!lockContainer.areAllGranted())
            {
                return lockContainer;
            }

            for (TransporterHost transporterHost : transporterHosts)
            {
                handleAfterLock(transporterHost);
            }

            return lockContainer;

        }
        catch (Throwable t)
        {
            // Releases whatever was acquired before wrapping the failure.
            lockService.unlock(lockContainer);
            throw new BackupServiceException(t);
        }
    }

    /**
     * Lock exclusively.
     *
     * @param savepoints the savepoints
     * @param bo the bo
     * @param owner the owner
     * @param lockReason the lock reason
     * @return the lock container
     * @throws BackupServiceException the backup service exception
     */
    protected LockContainer lockExclusively(
        List<Savepoint> savepoints,
        BackupObject bo,
        LockOwner owner,
        final LockingConstants.LOCK_REASON lockReason
    )
        throws BackupServiceException
    {

        LockContainer lockContainer = null;

        try
        {

            // region > get Transporter Hosts
            bo = gr.reattach(bo);
            // The repository is taken from the reattached backup object.
            BackupRepository br = gr.reattach(bo.getRepository());

            List<TransporterHost> transporterHosts = new ArrayList<>();
            List<BackupRepository> federatedRepositoryMembers = new ArrayList<>();

            if (br.isFederatedRepository())
            {
                // For a federated repository, members are found from the distinct actual
                // repository ids of the savepoints, and the current transporter host of each
                // member is used. Example: savepoints on ids 7, 7 and 9 give two members and two
                // host locks. An empty savepoint list gives no host locks at all.
                List<Long> repositoryIds = savepoints.stream().map(Savepoint::getActualRepositoryId).distinct().collect(Collectors.toList());
                BackupRepository frm;
                TransporterHost th;

                for (Long repositoryId : repositoryIds)
                {
                    frm = gr.get(BackupRepository.class, repositoryId);
                    th = frm.getTransporterHost();
                    federatedRepositoryMembers.add(frm);

                    transporterHosts.add(th);
                }
            }
            else
            {
                // A non-federated repository contributes its current transporter host, even when
                // the savepoint list is empty.
                transporterHosts.add(br.getTransporterHost());
            }
            // endregion

            // region > create locks
            List<LockRequest> lockTransporterRequests = new ArrayList<>();
            List<LockRequest> lockFederatedRepositoryMemberRequests = new ArrayList<>();

            for (TransporterHost th : transporterHosts)
            {
                LockRequest requestTh = LockRequest.shared(th, owner, true, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
                lockTransporterRequests.add(requestTh);
            }

            // The repository and its federated members are locked shared, thread-bound and with
            // retries.
            LockRequest requestBr = LockRequest.shared(br, owner, true, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);

            for (BackupRepository frm : federatedRepositoryMembers)
            {
                LockRequest requestFrm = LockRequest.shared(frm, owner, true, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
                lockFederatedRepositoryMemberRequests.add(requestFrm);
            }

            // Final order: host locks, repository, federated members, the shared backup object,
            // then one exclusive lock per savepoint. The object and savepoint requests have no
            // retry settings.
            LockRequest requestBo = LockRequest.shared(bo, owner, lockReason);
            List<LockRequest> lockRequests = new LinkedList<>(lockTransporterRequests);
            lockRequests.add(requestBr);
            lockRequests.addAll(lockFederatedRepositoryMemberRequests);
            lockRequests.add(requestBo);

            for (Savepoint sp : savepoints)
            {
                LockRequest requestSp = LockRequest.exclusive(sp, owner, true, lockReason);
                lockRequests.add(requestSp);
            }
            // endregion

            // region > lock
            lockContainer = lockService.lock(lockRequests, null);

            // Unlike the lock methods, this check runs inside the try, so anything it throws
            // reaches the catch, which releases the container.
            LockUtils.assertLocked(lockContainer);
            // endregion

            for (TransporterHost th : transporterHosts)
            {
                // Transporters are powered on only after the locks are checked.
                handleAfterLock(th);
            }

            return lockContainer;
        }
        catch (Throwable t)
        {
            lockService.unlock(lockContainer);
            throw new BackupServiceException(t);
        }
    }

    /**
     * Lock.
     *
     * @param sp the sp
     * @param bo the bo
     * @param owner the owner
     * @param exclusive the exclusive
     * @param bindToThread the bind to thread
     * @param lockReason the lock reason
     * @return the lock container
     * @throws BackupServiceException the backup service exception
     */
    public LockContainer lock(Savepoint sp, BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, final LockingConstants.LOCK_REASON lockReason)
        throws BackupServiceException
    {

        LockContainer lockContainer = null;

        try
        {

            // The backup object is reattached before its repository is read.
            bo = gr.reattach(bo);
            BackupRepository br = gr.reattach(bo.getRepository());
            BackupRepository frm = null;
            TransporterHost th;

            // For a federated repository, the member and its current host come from the
            // savepoint's actual repository id, so the savepoint must be non-null here. A null
            // savepoint is only usable with a non-federated repository.
            if (br.isFederatedRepository())
            {
                frm = gr.get(BackupRepository.class, sp.getActualRepositoryId());
                th = frm.getTransporterHost();
            }
            else
            {
                th = br.getTransporterHost();
            }

            // The host and repository requests carry retry settings, while the object request
            // below does not.
            LockRequest requestTh = LockRequest.shared(th, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
            LockRequest requestBr = LockRequest.shared(br, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);

            LockRequest requestBo = LockRequest.shared(bo, owner, lockReason);
            List<LockRequest> locks = new ArrayList<>();
            locks.add(requestTh);
            locks.add(requestBr);
            locks.add(requestBo);

            // For SAAS_REPOSITORY storage, every savepoint of the object is added with the same
            // exclusivity; otherwise only the given savepoint is added.
            if (Objects.equals(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY, br.getDataStorageType()))
                lockAllSavepointsInBackupObject(bo, owner, exclusive, bindToThread, lockReason, locks);
            else
            {
                lockSavepoint(sp, owner, exclusive, bindToThread, lockReason, locks);
            }

            // The federated member's shared lock is appended after the savepoint requests.
            if (frm != null)
            {
                locks.add(LockRequest.shared(frm, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason));
            }
            lockSavepoint(sp, owner, exclusive, bindToThread, lockReason, locks);

            lockContainer = lockService.lock(locks, null);

            // When not every request was granted, the container is returned without powering on
            // the transporter.
            if (!lockContainer.areAllGranted())
            {
                return lockContainer;
            }

            // Only the single host chosen above is powered on.
            handleAfterLock(th);
            return lockContainer;
        }
        catch (Throwable t)
        {
            lockService.unlock(lockContainer);
            throw new BackupServiceException(t);
        }
    }

    /**
     * Reads the object's savepoints inside the closure given to gr.read and appends one request
     * per savepoint to the caller's list, exclusive or shared as requested, without retry
     * settings. The list is changed in place.
     */
    private void lockAllSavepointsInBackupObject(final BackupObject bo, final LockOwner owner, final boolean exclusive, final boolean bindToThread,
                                                 final LockingConstants.LOCK_REASON lockReason, final List<LockRequest> locks) throws Exception
    {
        gr.read(() ->
        {
            BackupObject backupObject = gr.reattach(bo);
            for (Savepoint savepoint : backupObject.getSavepoints())
            {
                LockRequest requestSp = exclusive ? LockRequest.exclusive(savepoint, owner, bindToThread, lockReason) : LockRequest.shared(savepoint, owner, bindToThread, lockReason);
                locks.add(requestSp);
            }
        });
    }

    /**
     * A null savepoint adds nothing, so callers can pass null and lock only the host, repository
     * and object.
     */
    private void lockSavepoint(Savepoint savepoint, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, List<LockRequest> locks)
        {
            if (savepoint == null)
            {
                return;
            }
            LockRequest requestSp = exclusive ? LockRequest.exclusive(savepoint, owner, bindToThread, lockReason) : LockRequest.shared(savepoint, owner, bindToThread, lockReason);
            locks.add(requestSp);
        }

    /**
     * TransporterServiceException propagates to the caller's catch, which releases the locks
     * already taken.
     */
    private void handleAfterLock(TransporterHost th) throws TransporterServiceException
    {
        transporterService.powerOnTransporter(th);
    }

    /**
     * To plugin type backup repository.
     *
     * @param repository the repository
     * @param useDesiredValues the use desired values
     * @return the backup repository
     * @throws Exception the exception
     */
    protected PluginBackupRepository toPluginType(
        final BackupRepository repository,
        boolean useDesiredValues
    )
        throws Exception
    {
        // The conversion runs inside gr.readAndReturn on the reattached repository.
        // useDesiredValues is passed through to PluginDtoHelperService.toPluginType.
        return (PluginBackupRepository) gr.readAndReturn(new ExecuteAndReturnClosure()
        {
            @Override
            public <T> T execute() throws Exception
            {
                BackupRepository br = gr.reattach(repository);
                return (T) PluginDtoHelperService.toPluginType(gr, br, useDesiredValues);
            }
        });
    }

    /**
     * Stop all dependent processes.
     *
     * @param br the br
     * @param initiator the initiator
     * @param action the action
     * @return the boolean
     * @throws JobServiceException the job service exception
     * @throws SelfBackupServiceException the self backup service exception
     */
    protected boolean stopAllDependentProcesses(BackupRepository br, AbstractRequest.INITIATOR initiator, BackupService.REPO_ACTION action)
        throws JobServiceException, SelfBackupServiceException
    {
        // try stop running self-backup
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() && selfBackupService.containMapping(br))
        {
            // Self-backup is stopped only outside multitenancy mode and only when
            // selfBackupService maps this repository. The request waits up to 30 seconds.
            StopBackupSystemRequest request = (StopBackupSystemRequest) new StopBackupSystemRequest()
                .setSecondsToWait(30)
                .setInitiator(initiator);
            selfBackupService.stopBackupSystem(request);
        }

        // try to stop recovery sessions whose source is this repository
        bareMetalRecoveryService.stopAllRunningRecoverySessionsBySourceRepository(br, action);

        // try to stop jobs (any)
        GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(br, Job.FILTER_TYPE.ALL));

        // Only the blocking jobs among all dependent jobs are stopped. When there are none, the
        // method returns true without calling the job service.
        if (!response.getBlockingJobs().isEmpty())
        {

            String reasonDescription = Lang.get("services.backup.repo.stop.reason", action);

            // Waits up to 300 seconds (30 * 10) and always uses REPOSITORY_DETACH as the stop
            // reason. The action appears only in the description and in an EventError95 alarm
            // raised for each processed job.
            StopAllJobVmsRequest request = (StopAllJobVmsRequest) new StopAllJobVmsRequest()
                .setJobs(response.getBlockingJobs())
                .setSecondsToWait(30 * 10)
                .setReason(JobRunTask.STOP_REASON.REPOSITORY_DETACH)
                .setReasonDescription(reasonDescription)
                .setObjectProcessedHandler((AbstractObjectProgressReportingRequest.ObjectProcessedHandler<Job>) job -> alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError95(br, job, action)))
                .setInitiator(initiator);
            Response stopResponse = jobService.stop(request);
            // The return value reflects only the job stop. Failures in self-backup or
            // recovery-session stopping surface as exceptions instead.
            return stopResponse.isSuccess();
        }
        else
        {
            return true;
        }
    }

    /**
     * Builds the request from the repository's desired transporter host, which must carry AWS
     * deployment info with an EC2 instance. The cloud wrapper comes from the instance's region and
     * discovery item, and the instance id from the same deployment info.
     */
    protected GetVolumeInfoRequest constructGetVolumeInfoRequest(BackupRepository repository) throws Exception
    {
        //GetVolumeInfoRequest needs cloud wrapper and instanceId

        final GetVolumeInfoRequest request = new GetVolumeInfoRequest();

        // The request is filled inside the read closure and returned once that closure has run.
        gr.read(() ->
            {
                BackupRepository br = gr.reattach(repository);
                TransporterHost th = br.getTransporterHostDesired();
                AwsDeploymentInfo deploymentInfo;
                Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
                AwsDiscoveryItem di = region.getDiscoveryItem();
                // The cloud is built from the region's discovery item and region UUID, with the
                // alerter, branding resolver and volatile object service passed in.
                AwsEc2Cloud cloud = new AwsEc2Cloud(di, region.getUuid(), alerter, brandingResolver, volatileObjectService);

                deploymentInfo = th.getAwsDeploymentInfo();
                String instanceId = deploymentInfo.getEc2Instance().getInstanceId();

                request.setCloud(cloud)
                    .setInstanceId(instanceId);
            }
        );

        return request;
    }

    /**
     * Only REPO_CORRUPTED and REPO_NOT_EXIST on a repository that supports immutable object lock
     * count as repairable; every other result returns false before the repository is checked.
     */
    private boolean canRepairRepository(BackupRepository br, RepositoryCallResponse response)
    {
        if (!response.isOneOf(REPOSITORY_RESULT.REPO_CORRUPTED, REPOSITORY_RESULT.REPO_NOT_EXIST))
        {
            return false;
        }
        return br.isImmutableObjectLockSupported();
    }

    /**
     * Example: REPO_CORRUPTED on a repository with local immutable lock and no immutable savepoint
     * gives EventError52 when a job is running, and EventError251 with false when none is.
     * REPO_NOT_EXIST never looks at savepoints.
     */
    public AbstractEvent getErrorAlarmRelatedToImmutableLockRepository(BackupRepository br, REPOSITORY_RESULT repositoryResult, boolean isJobRunning)
    {
        boolean repoNotExist = repositoryResult.equals(REPOSITORY_RESULT.REPO_NOT_EXIST);
        boolean repoCorrupted = repositoryResult.equals(REPOSITORY_RESULT.REPO_CORRUPTED);
        // Any other result throws FeatureNotSupportedException.
        if (!repoNotExist && !repoCorrupted)
        {
            throw new FeatureNotSupportedException();
        }

        boolean isLocalImmutableLock = br.isLocalImmutableObjectLockSupported();
        // True when immutable object lock is supported but not the local kind. The two flags are
        // never both true.
        boolean isOtherImmutableObjectLock = !isLocalImmutableLock && br.isImmutableObjectLockSupported();

        if (repoNotExist)
        {
            AbstractEvent alarm;

            if (isOtherImmutableObjectLock)
            { // immutable object lock repository without support repository deletion
                alarm = new EventError250(br);
            }
            else
            { //normal behaviour for repository which is not exit.
                alarm = new EventError47(br);
            }
            return alarm;
        }

        // A corrupted repository with non-local immutable lock maps to EventError250 without
        // checking savepoints.
        if (isOtherImmutableObjectLock)
        { // immutable object lock repository without support repository corruption
            return new EventError250(br);
        }

        //Checking repository can be repaired or not
        boolean hasImmutableSavepoint = repositoryService.hasImmutableSavepoint(br);

        // Reaching this point means the result is REPO_CORRUPTED.
        if ((isJobRunning && isLocalImmutableLock && !hasImmutableSavepoint))
        {
            //self-healing is possible but not when repository corrupted on job backup
            //repository corrupted on backup
            return new EventError52(br);
        }

        // Carries whether immutable savepoints exist, as read above.
        if (isLocalImmutableLock)
        { //Repository can be repaired or it is locked for backup and Repair feature is supported.
            return new EventError251(br, hasImmutableSavepoint);
        }

        // Reached when the repository has no immutable object lock support at all; it gets the
        // same EventError52 as a non-repairable corruption.
        return new EventError52(br);
    }

    /**
     * Only REPO_SHIFTED changes state here: it sets maintenanceInterrupted, which later makes
     * handleRepositoryResponse raise EventError154 for an inconsistent repository. All other
     * results leave the state untouched.
     */
    protected void updateRepositoryStateOnError(BackupRepository br, RepositoryCallResponse response) throws RepositoryServiceException
    {
        if (response.getResult().equals(REPOSITORY_RESULT.REPO_SHIFTED))
        {
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br).setMaintenanceInterrupted(true));
        }
    }

    /**
     * Revert Repository Metadata
     *
     * @param br backup repository
     */
    public void revertRepositoryMetadata(final BackupRepository br) throws BackupServiceException
    {
        // Stays null if locking fails, and the finally block passes it to unlock as it is.
        LockContainer lock = null;

        try
        {
            alerter.l7info("services.backup.repo.revert.metadata.start", br.getName());
            // Goes through lockExclusively, so transporter hosts and federation are locked too and
            // the transporters are powered on before the revert.
            lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.revert.metadata")), LockingConstants.LOCK_REASON.ROLLBACK);

            // The repository is reattached only after the lock is held, and that instance is what
            // gets reverted.
            BackupRepository r = gr.reattach(br);
            doRevertMetadata(r);
        }
        catch (Throwable t)
        {
            // Any failure is logged and then rethrown wrapped, and the finally block releases the
            // lock in both the success and failure cases.
            alerter.error(t);
            throw new BackupServiceException(t);
        }
        finally
        {
            lockService.unlock(lock);
        }
    }

    /**
     * Marks the repository INACCESSIBLE before calling the discovery service. A failure to set
     * that state is only logged, and the revert goes ahead anyway.
     */
    private void doRevertMetadata(final BackupRepository br) throws Exception
    {
        try
        {
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
        }
        catch (RepositoryServiceException e)
        {
            alerter.error(e);
        }

        // An OK result ends the method; any other result becomes an exception.
        RepositoryCallResponse response = backupDiscoveryService.revertRepositoryMetadata(br);
        boolean isOk = response.getResult().equals(REPOSITORY_RESULT.OK);
        if (isOk)
        {
            return;
        }

        // The exception message is the alert text for the result, which is null for CALL_STOPPED
        // and CALL_CANNOT_RESUME.
        String errorText = getRepositoryResponseAlertText(br, response);
        throw new BackupServiceException(errorText);
    }

}
