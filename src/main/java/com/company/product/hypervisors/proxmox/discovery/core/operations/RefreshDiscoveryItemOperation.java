package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxAccessDeniedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxCannotConnectAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxCannotEditParametersAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxConfirmToProceedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxHostHasClusterInfoAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxHostHasNoClusterInfoAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxHostInaccessible;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxInvalidLoginAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxPhysicalAgentCannotBeUpgradedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxSshNotEnabledAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxTemporaryLocationDoesNotExistAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.event.ProxmoxVersionNotSupportedAlarm;
import com.company.product.hypervisors.proxmox.discovery.core.exception.AboveSupportedProxmoxHostVersionException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.DifferentProxmoxHostException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.DuplicateProxmoxHostException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxHostHasNoClusterInfoException;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxTemporaryLocationDoesNotExist;
import com.company.product.hypervisors.proxmox.discovery.core.exception.WrongProxmoxHostVersionException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.proxmox.discovery.core.parse.ProxmoxUniquenessDetector;
import com.company.product.hypervisors.proxmox.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.NetworkService;
import com.company.product.hypervisors.proxmox.discovery.core.services.PoolService;
import com.company.product.hypervisors.proxmox.discovery.core.services.ProxmoxDiscoveryItemService;
import com.company.product.hypervisors.proxmox.discovery.core.services.StorageService;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.PoolDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.StorageDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.shared.exception.PhysicalAgentCannotBeUpgradedException;
import com.company.product.hypervisors.shared.exception.TransporterConfirmationException;
import com.company.product.libs.proxmox.model.GetNetworksRequest;
import com.company.product.libs.proxmox.model.GetStoragesRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachinesRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachinesResponse;
import com.company.product.libs.proxmox.model.NetWork;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.Pool;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualMachine;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.agent.LinuxAgentServiceImpl;
import com.company.product.services.alarmTracking.event.EventError321;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.AggregateProgressListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.util.SshUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.event.EventError338;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.universal.UniversalTransporterService;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.DeployUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.operation.UniversalTransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered under a Proxmox-specific bean name, and the collaborating operations below are
 * injected by qualifier, so the Proxmox variants are wired even where other hypervisors provide
 * beans of the same type.
 */
@Component("ProxmoxRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation
                extends AbstractProxmoxDiscoveryOperation
{
    /**
     * Decides whether the remote host or cluster is new, matches this item, or duplicates another
     * item; used by checkUniqueness and to pick the node for a standalone host.
     */
    @Autowired
    private ProxmoxUniquenessDetector                                   proxmoxUniquenessDetector;

    /**
     * Used once per successful refresh to run ICT synchronously on all Proxmox jobs after
     * inventory items are marked.
     */
    @Autowired
    private IctService                                                  ictService;

    /**
     * Receives the Alert objects built when the request prefers an attached alert over a global
     * alarm.
     */
    @Autowired
    private HypervisorDiscoveryService                                  hypervisorDiscoveryService;

    /**
     * Persists item state, status, the confirm-to-proceed flag and the cluster-info alarm flag;
     * most state transitions in this class go through it.
     */
    @Autowired
    private ProxmoxDiscoveryItemService                                 proxmoxDiscoveryItemService;

    @Autowired
    private ClusterService                                              clusterService;
    @Autowired
    private VirtualMachineService                                       virtualMachineService;
    @Autowired
    private HostService                                                 hostService;
    @Autowired
    private NetworkService                                              networkService;
    @Autowired
    private StorageService                                              storageService;
    @Autowired
    private PoolService                                                 poolService;

    /**
     * These three qualified operations form the removal pipeline: marking produces the
     * plannedForRemoval map, filtering works on that map, and removal acts on what is left.
     */
    @Autowired
    @Qualifier("ProxmoxMarkInventoryItemsOperation")
    private MarkInventoryItemsOperation                                 markInventoryItemsOperation;

    @Autowired
    @Qualifier("ProxmoxFilterRemoveListOperation")
    private FilterRemoveListOperation                                   filterRemoveListOperation;

    @Autowired
    @Qualifier("ProxmoxRemoveNotFoundItemsOperation")
    private RemoveNotFoundItemsOperation                                removeNotFoundItemsOperation;

    /**
     * Looks up the transporter record already associated with a Proxmox host; checked both for the
     * address update and before transporter detection.
     */
    @Autowired
    private ProxmoxTransporterHostService                               proxmoxTransporterHostService;
    @Autowired
    private ManageDiscoveryItemOperation                                manageDiscoveryItemOperation;

    /**
     * Runs the per-node and per-VM tasks; each queued task must release its semaphore permit, or
     * the final wait in discoverHosts or discoverVms blocks.
     */
    @Autowired
    private TaskExecutorService                                         taskExecutorService;

    /**
     * Supplies the host and VM thread counts that size the discovery semaphores.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService                                             settingsService;

    @Autowired
    private UniversalTransporterService                                 universalTransporterService;

    @Autowired
    private TransporterHostService                                      transporterHostService;

    /**
     * Used only for rolling back the contents of a newly created item whose first refresh failed.
     */
    @Autowired
    private RemoveDiscoveryItemOperation                                removeDiscoveryItemOperation;
    
    @Autowired
    private UniversalTransporterServiceIntegration                         universalTransporterServiceIntegration;

    /**
     * Runs the remote ls command that checks the temporary file location over SSH.
     */
    @Autowired
    private LinuxAgentServiceImpl linuxAgentService;

    /**
     * Entry point for one refresh request. Items assigned to another owner are skipped without
     * locking. Otherwise the item is locked exclusively, and failures that reach this level
     * produce an alarm or an attached alert, mark the item inaccessible when the lock had been
     * taken, and are rethrown wrapped. The lock is released in the finally block on every path,
     * including the silent skip.
     */
    public void run( RefreshDiscoveryItemRequest request ) throws ProxmoxDiscoveryServiceException
    {
        // Stays null until lockExclusively returns, which lets the catch block tell a locking
        // failure apart from a failure that happened after locking.
        LockResult lock = null;
        ProxmoxDiscoveryItem di = request.getDiscoveryItem();

        // skip assigned DIs since their owners will take care of them
        if( MultiTenantUtils.isAssignedDiscoveryItem( di ) ) {
            return;
        }

        // Both flags are read before locking, so the alert title below reflects the item as the
        // request delivered it. Example: an item with a pending create gets the "cannot add"
        // title, whatever hasChanges says.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // The owner text is localized so that whoever else finds the item locked sees a
            // readable reason; the REFRESH reason goes with the lock.
            lock = lockExclusively( di,
                    LockOwner.create(
                        Lang.get( "proxmox.services.discovery.item.lock.discovery" ) ),
                    LockingConstants.LOCK_REASON.REFRESH );

            di = gr.reattach( di );
            // doRefresh handles its own failures in its outer catch, so the handler below mainly
            // sees locking failures and exceptions thrown while doRefresh reports a failure.
            doRefresh( di, request.getPreferredErrorTarget() );
        } catch( Throwable t ) {
            // only allow skipping if the DI could not be locked and not 
            // anything else happened along the way
            if( lock == null && t instanceof LockServiceException && request.isSkipOnLockFail() ) {
                // Returns without alert or state change only when all three hold: no lock was
                // obtained, the cause is a LockServiceException, and the request allows skipping.
                // A lock failure on a request that does not allow skipping still raises an alert
                // and is rethrown.
                return;
            }

            // analyze fault and generate an alert
            try {
                // Alert creation is wrapped in its own try so that a failure here is only logged
                // and does not hide the original throwable, which is still rethrown below.
                boolean isClusterMode = di.getType().equals( ProxmoxDiscoveryItem.TYPE.CLUSTER );
                String typeName = getDiTypeName( isClusterMode );
                AbstractEvent alarm = new EventError63( di, typeName, Utils.getDescription( t ) );

                // The request chooses where errors go: a global discovery alarm, or an Alert
                // attached to the item itself.
                if( request.getPreferredErrorTarget().isAlarm() ) {
                    alerter.alarmError( EventConstants.SOURCE.DISCOVERY, alarm );
                } else {
                    // Title precedence is add, then edit, then refresh. Example: isNew false and
                    // hasChanges true gives the "cannot edit" title with the localized cluster or
                    // host type name.
                    String title = Lang.get(
                        (isNew ? "proxmox.event.di.cannot.add.title"
                               : (hasChanges ? "proxmox.event.di.cannot.edit.title"
                                             : "proxmox.event.di.cannot.refresh.title")),
                        typeName );
                    // The description comes from the EventError63 built above, so both error
                    // targets carry the same text.
                    Alert alert = new Alert( 0L, title, alarm.getDescription() );
                    hypervisorDiscoveryService.attachAlert( di, alert );
                }
            } catch( Exception e ) {
                alerter.error( e );
            }

            // A null lock means the item was never locked, so its state is left alone; only a
            // failure after locking marks it INACCESSIBLE.
            if( lock != null ) {
                try {
                    // if we had got the lock but something went wrong 
                    // this means the DI is inaccessible 
                    proxmoxDiscoveryItemService.setState( di, Stateful.STATE.INACCESSIBLE, false );
                } catch( ProxmoxDiscoveryServiceException e ) {
                    alerter.error( e );
                }
            }

            // Every failure that is not skipped is rethrown, wrapped, after alerting, so callers
            // still see the refresh fail.
            throw new ProxmoxDiscoveryServiceException( t );
        } finally {
            lockService.unlock( lock );
        }
    }

    /**
     * Returns the localized type label used in events, alarm texts and alert titles.
     */
    private static String getDiTypeName( boolean isClusterMode )
    {
        return isClusterMode ? Lang.get( "name.proxmox.cluster" )
                             : Lang.get( "name.proxmox.host" );
    }

    /**
     * Performs the refresh on an item already locked by run. It never rethrows: any failure raises
     * an update-failed event, a mapped alarm or alert through handleFailure, and the INACCESSIBLE
     * state. On success the item ends in the OK state with a completion event that records the
     * duration. The ProxmoxService opened here is closed in finally on both paths.
     */
    private void doRefresh( ProxmoxDiscoveryItem di,
                            AbstractRequest.ERROR_TARGET preferredErrorTarget )
    {
        // This instant is passed to every discovery step and to markInventoryItemsOperation;
        // postClusterDiscoveryProcessing later treats hosts updated before it as not seen in this
        // run.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();

        // Recomputed from the item passed in, which is the instance run obtained after locking.
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        boolean isClusterMode = ProxmoxDiscoveryItem.TYPE.CLUSTER.equals( di.getType() );
        // One event-info object is shared by the started, updated and failed events, so all three
        // show the same type, name and title.
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();

        discoveryItemEventInfo.setItemType( getDiTypeName( isClusterMode ) )
                              .setName( di.getHost() )
                              .setTitle( Lang.get( "name.proxmox" ) );

        ProxmoxService proxmoxService = null;
        try {
            alerter.l7info( Options.prefixedBy( di ), "proxmox.services.discovery.starting",
                            di.getHost(), di.getPort(), di.getUsername(), di.getId() );

            Event event = alerter.eventInfo( EventConstants.SOURCE.DISCOVERY,
                                             new DiscoveryItemUpdateStartedEvent( discoveryItemEventInfo ) );

            // The status is UPDATING while discovery runs; it is not reset here on failure, only
            // the state is set.
            proxmoxDiscoveryItemService.setStatus( di, StateInfo.STATUS.UPDATING );

            // Progress is tied to the started event, so the same event tracks the run from 0 to
            // 100.
            ProgressListener pl = getProgressListener( event, di );

            // The proxy transporter is only logged here; isTemporaryLocationExisting and
            // configureTransporter fetch it again for their own calls.
            TransporterHost proxyTransporterHost = ProxmoxUtils.getProxyTransporter( gr, di );
            alerter.l7info( "proxmox.refresh.discovery.item.operation.proxy.transporter.info", proxyTransporterHost );

            // Opened before all version and cluster checks, because they query the remote API, and
            // closed in the finally block at the end of the method.
            proxmoxService = ProxmoxUtils.createProxmoxService( gr, di, di.getHost() );

            boolean hasClusterInfo = ProxmoxUtils.hasClusterInfo( proxmoxService );
            alerter.l7info( Options.prefixedBy( di ), "proxmox.services.discovery.cluster.info",
                            hasClusterInfo );

            // getVersion never throws; when the version call fails it returns "0", and the checks
            // below run on that value.
            String proxmoxVersion = getVersion( proxmoxService );

            // A version below the supported minimum fails the refresh at once; handleFailure maps
            // it to ProxmoxVersionNotSupportedAlarm.
            if( ProxmoxUtils.isBelowMinimumSupportedVersion( proxmoxVersion ) ) {
                throw new WrongProxmoxHostVersionException();
            }

            boolean isAboveMaximumSupportProxmoxVersion = ProxmoxUtils.isAboveMaximumSupportProxmoxVersion(
                            proxmoxVersion );

            // A version above the supported maximum blocks only new items that are not yet
            // confirmed; existing or confirmed items continue. handleFailure turns this case into
            // a confirm-to-proceed request with reason NEW_VERSION.
            if( isAboveMaximumSupportProxmoxVersion ) {
                if( isNew && !di.getConfirmed() ) {
                    throw new AboveSupportedProxmoxHostVersionException();
                }
            }

            // A pending confirm-to-proceed flag is cleared once the version checks pass, so the
            // item no longer waits for confirmation.
            if( di.getConfirmToProceed() ) {
                proxmoxDiscoveryItemService.setConfirmToProceed( di, false, null );
            }

            // A cluster item needs cluster info on the remote side. The reverse case, a host item
            // whose server has cluster info, is allowed and only raises a warning after discovery.
            if( isClusterMode && !hasClusterInfo ) {
                throw new ProxmoxHostHasNoClusterInfoException();
            }

            // Checked before any inventory work, so an item with a missing temporary folder fails
            // before anything is created or marked.
            if( !isTemporaryLocationExisting( di ) ) {
                throw new ProxmoxTemporaryLocationDoesNotExist();
            }

            // Throws DifferentProxmoxHostException or DuplicateProxmoxHostException to stop the
            // refresh; see checkUniqueness for which outcome leads to which exception.
            checkUniqueness( di, isNew, isClusterMode, proxmoxVersion, proxmoxService );

            ProxmoxCluster cluster = null;
            // Only cluster items get a ProxmoxCluster; for host items cluster stays null, and
            // discoverHosts takes its single-host path.
            if( isClusterMode ) {
                cluster = clusterService.discover(
                                new ClusterDiscoveryRequest(
                                                di,
                                                proxmoxService,
                                                ProxmoxUtils.getCluster( proxmoxService ),
                                                proxmoxVersion,
                                                startDate ) );
            }

            // Progress 0 to 10 covers connection and checks; host discovery owns 10 to 90 through
            // withSpan, and the rest covers marking, removal and post-processing.
            pl.report( 10 );

            discoverHosts( di, isNew, cluster, proxmoxService, startDate, pl.withSpan( 10, 90 ) );

            pl.report( 90 );

            // The returned map groups inventory ids by type and is the list of candidates for
            // removal; it is filtered and acted on in removeInaccessibleItems and also consulted
            // by postClusterDiscoveryProcessing.
            Map<HasTypeId, Set<Long>> plannedForRemoval = markInventoryItemsOperation.run( di, proxmoxService, startDate );

            // An ICT failure is only logged, so it never fails the discovery itself.
            try
            {
                ictService
                                .runIctOnAllJobs( RunIctOnAllJobsRequest.sync( IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                                                                               CommonConstants.HvType.PROXMOX ) );
            } catch( Throwable t )
            {
                alerter.error( t );
            }

            // remove the ones that are no longer visible
            removeInaccessibleItems( di, plannedForRemoval );

            // Runs after removal, so hosts already planned for removal are excluded from getting
            // their own item.
            if( isClusterMode ) {
                postClusterDiscoveryProcessing( di, startDate, cluster, plannedForRemoval );
            }

            // The state is set to OK only after this point; alarms of the three listed classes are
            // passed along with the OK state.
            pl.report( 100 );

            // update DI status only after all lower levels have been discovered
            di = proxmoxDiscoveryItemService.setState(
                            di,
                            Stateful.STATE.OK,
                            false,
                            ProxmoxHostHasClusterInfoAlarm.class,
                            EventError321.class,
                            ProxmoxHostInaccessible.class );

            // A host item whose server reports cluster info gets one warning, and the stored flag
            // stops repeat warnings on later refreshes. Any other case clears the warning and
            // resets the flag, so the warning can appear again if the condition returns.
            if( !isClusterMode && hasClusterInfo ) {
                if( !di.getHostBelongsToClusterAlarmShowed() ) {
                    alerter.alarmWarning( EventConstants.SOURCE.DISCOVERY,
                                          new ProxmoxHostHasClusterInfoAlarm( di ) );
                    proxmoxDiscoveryItemService.setHostBelongsToClusterAlarmShowed( di, true );
                }
            } else {
                alerter.clearAlarmsForItem( di, ProxmoxHostHasClusterInfoAlarm.class );
                proxmoxDiscoveryItemService.setHostBelongsToClusterAlarmShowed( di, false );
            }

            // The duration reported is whole seconds between start and finish, as computed by
            // Seconds.secondsBetween.
            DateTime finishDate = DatetimeUtils.getCurrentDatetime();

            alerter.eventInfo( EventConstants.SOURCE.DISCOVERY,
                               new DiscoveryItemUpdatedEvent(
                                               discoveryItemEventInfo,
                                               Seconds.secondsBetween( startDate, finishDate ).getSeconds(),
                                               di,
                                               isNew ) );

        } catch( Throwable t ) {
            // Failure path: log, emit the failed event, map the error to an alarm or alert, then
            // mark the item inaccessible. Each later step has its own try, so one failing does not
            // skip the next.
            alerter.error( t );

            alerter.eventInfo( EventConstants.SOURCE.DISCOVERY,
                               new DiscoveryItemUpdateFailedEvent(
                                               discoveryItemEventInfo,
                                               Seconds.secondsBetween( startDate,
                                                                       DatetimeUtils.getCurrentDatetime() )
                                                      .getSeconds(),
                                               di,
                                               isNew ) );

            try {
                // handleFailure also rolls back the contents of a new item, which is why it must
                // run before the state is set.
                handleFailure( di,
                               preferredErrorTarget,
                               t,
                               isClusterMode );
            } catch( Throwable t1 ) {
                alerter.error( t1 );
            }

            try {
                proxmoxDiscoveryItemService.setState( di, Stateful.STATE.INACCESSIBLE, false );
            } catch( Throwable t1 ) {
                alerter.error( t1 );
            }
        } finally {
            // proxmoxService is null if creating it failed, in which case nothing is closed; a
            // close error is only logged.
            if( proxmoxService != null ) {
                try {
                    proxmoxService.close();
                } catch( Exception e ) {
                    alerter.error( e );
                }
            }
        }
    }

    /**
     * Reads the server version through the service and converts it with ProxmoxUtils.getVersion;
     * any throwable is logged and "0" is returned instead.
     */
    private String getVersion( ProxmoxService proxmoxService )
    {
        String proxmoxVersion = "0";
        try {
            proxmoxVersion = ProxmoxUtils.getVersion( proxmoxService.getVersion() );
        } catch( Throwable t ) {
            alerter.error( t );
        }
        return proxmoxVersion;

    }

    /**
     * Returns true only when ls on the item's temporary file location succeeds on the host over
     * SSH, through the proxy transporter when one is configured. A false result makes doRefresh
     * fail with ProxmoxTemporaryLocationDoesNotExist, while a thrown error is logged and rethrown
     * wrapped.
     */
    private boolean isTemporaryLocationExisting( ProxmoxDiscoveryItem di ) throws ProxmoxDiscoveryServiceException
    {
        try {
            // proxyInfo stays null when the item has no proxy transporter, and the HostInfo is
            // then built without one.
            TransporterHost proxyTransporterHost = ProxmoxUtils.getProxyTransporter( gr, di );
            TransporterHostProxyInfoDto proxyInfo = null;
            if( proxyTransporterHost != null ) {
                proxyInfo = proxyTransporterHost.toTransporterHostProxyInfoDto();
            }

            // Uses the item's own credentials and SSH port, so the check reaches the host the same
            // way transporter setup does.
            HostInfo hostInfo = new HostInfo( di.getHost(), di.getUsername(), di.getPassword(), proxyInfo )
                                                                                                          .setSshPort( di
                                                                                                                          .getSshPort() );
            // quote the location so it is passed to the remote shell as a single argument
            String command = "ls '" + StringUtils.replace( di.getTemporaryFileLocation(), "'", "'\\''" ) + "'";
            // Each embedded single quote is replaced by the sequence quote, backslash, quote,
            // quote. Example: a location such as a'b becomes ls 'a'\''b', which the shell reads as
            // one argument.
            ExecuteCommandResponse response = linuxAgentService.runCommand( hostInfo, command );
            // Only the SUCCESS result counts; any other result, including a nonzero exit from ls,
            // means the location is missing.
            return ExecuteCommandResponse.RESULT.SUCCESS.equals( response.getResult() );
        } catch( Throwable t ) {
            alerter.error( t );
            throw new ProxmoxDiscoveryServiceException( t );
        }
    }

    /**
     * After a cluster refresh, gives each cluster host that was not refreshed in this run its own
     * standalone HOST item. A host qualifies when its last update is null or earlier than the
     * refresh start, it is not planned for removal, and its condition is not not-found. Each new
     * item copies the cluster item's credentials, ports and temporary location, is marked
     * confirmed and OK, and the host record is moved from the cluster to that item.
     */
    private void postClusterDiscoveryProcessing( ProxmoxDiscoveryItem di,
                                                 DateTime timestamp,
                                                 ProxmoxCluster cluster,
                                                 Map<HasTypeId, Set<Long>> plannedForRemoval )
                    throws ProxmoxDiscoveryServiceException
    {

        List<ProxmoxHost> hosts = hostService.getByCluster( cluster );

        for( ProxmoxHost host : hosts ) {
            // Example: refresh starts at time T and a host was last updated before T, so compareTo
            // returns a positive value and the host was not touched in this run. It qualifies only
            // if its id is absent from the PROXMOX_HOST set of plannedForRemoval and it is not
            // flagged not-found.
            if( (host.getUpdated() == null || (timestamp.compareTo( host.getUpdated() ) > 0))
                            && (!plannedForRemoval.get( ProxmoxConstants.TYPE.PROXMOX_HOST )
                                                  .contains( host.getId() ))
                            && !host.getCondition().isNotFound() ) {
                // create DI
                CreateProxmoxDiscoveryItemRequest request = new CreateProxmoxDiscoveryItemRequest().setName( host
                                .getName() )
                                                                                                    .setType( ProxmoxDiscoveryItem.TYPE.HOST )
                                                                                                    .setHost( host
                                                                                                                    .getHostname() )
                                                                                                    .setUsername( di
                                                                                                                    .getUsername() )
                                                                                                    .setPassword( di
                                                                                                                    .getPassword() )
                                                                                                    .setPort( di
                                                                                                                    .getPort() )
                                                                                                    .setSshPort( di
                                                                                                                    .getSshPort() )
                                                                                                    .setTemporaryFileLocation( di
                                                                                                                    .getTemporaryFileLocation() );

                // The request uses the host's name and hostname but the cluster item's username,
                // password, API port, SSH port and temporary location.
                ProxmoxDiscoveryItem hostDi = manageDiscoveryItemOperation.create( request );
                // Marked confirmed so that its later refreshes do not stop for version or
                // transporter confirmation, which applies only to unconfirmed items.
                hostDi.setConfirmed( true );
                gr.save( hostDi );

                // Set to OK directly, without discovering it now; the following lines link the
                // host record to this item for later refreshes.
                proxmoxDiscoveryItemService.setState( hostDi, Stateful.STATE.OK, false );

                // reorganize the reference (for later discovery)
                host.setCluster( null );
                host.setDiscoveryItem( hostDi );
                gr.save( host );
            }
        }
    }

    /**
     * Discovers the hosts of a cluster in parallel, or the single node of a host item inline. In
     * cluster mode each node's failure is counted and one representative exception is kept; the
     * method waits for all tasks, then rethrows that exception when a new item failed on every
     * node, or whenever it is a physical-agent or transporter-confirmation problem. Other node
     * failures only raise per-node alarms, so the refresh can still succeed.
     */
    private void discoverHosts( ProxmoxDiscoveryItem di,
                                boolean isNew,
                                ProxmoxCluster cluster,
                                ProxmoxService proxmoxService,
                                DateTime timestamp,
                                ProgressListener pl )
                    throws Throwable
    {
        // Both counts come from settings and size the semaphores below; the host path multiplies
        // them for a single node.
        Integer hostThreadCount = settingsService.getIntegerValue( "system.proxmox.discovery.host.thread.count" );
        Integer vmThreadCount = settingsService.getIntegerValue( "system.proxmox.discovery.vm.thread.count" );

        // A non-null cluster means cluster mode, as decided by doRefresh.
        if( cluster != null ) {
            // The node list is read once; its size drives the aggregate progress, the failure
            // count comparison and the logged member list.
            List<Node> clusterNodes = proxmoxService.getNodes().getNodes();
            // One-element arrays let the lambdas below update shared values, since captured locals
            // must be effectively final. The counter is atomic, and firstFoundException is guarded
            // by synchronizing on the array.
            AtomicInteger[] failed = { new AtomicInteger( 0 ) };
            Throwable[] firstFoundException = { null };

            // Sized by node count, so the combined progress averages over all nodes; each child
            // listener forwards the aggregate value into this method's span.
            AggregateProgressListener aggregateProgressListener = new AggregateProgressListener( clusterNodes.size() );

            // Limits how many node tasks run at once to hostThreadCount; the loop blocks on
            // acquire until a running task releases.
            Semaphore hostDiscoverySemaphore = new Semaphore( hostThreadCount );
            alerter.l7info(
                Options.prefixedBy( di ),
                "proxmox.services.discovery.cluster.members",
                clusterNodes.size(),
                StringUtils.join(
                                clusterNodes.stream().map( Node::getId ).collect( Collectors.toList() ),
                                ',' ) );
            // The unsupported-version alarms are checked once for the cluster;
            // discoverHostContents checks per host only when the cluster is flagged unsupported.
            checkAndDisplayUnSupportedVersionProtectionAlarms( di, cluster );
            // Old host-inaccessible alarms are cleared before the nodes run, so only nodes failing
            // in this run raise new ones.
            alerter.clearAlarmsForItem( di, ProxmoxHostInaccessible.class );
            for( Node node : clusterNodes ) {
                // The permit is taken on the calling thread before queuing and released in the
                // task's finally, so every queued task returns exactly one permit.
                hostDiscoverySemaphore.acquire();
                String taskName = Lang.get( "proxmox.services.discovery.host.parallel.task", node.getId() );
                // The task captures node, pl, proxmoxService and the shared arrays; all nodes use
                // the same ProxmoxService instance.
                taskExecutorService.queue( taskName, BasicAccountInfo.create(), factory -> {
                    try {
                        String hostname = node.getId();
                        // Each child reports 0 to 100 for its own node, and the callback ignores
                        // its argument and reports the aggregate value instead.
                        ProgressListener childProgressListener = ProgressListener.create(
                                        0,
                                        100,
                                        progress -> {
                                            pl.report( aggregateProgressListener.getCurrentProgress() );
                                        } );

                        aggregateProgressListener.addListener( childProgressListener );

                        try {

                            // Each node is discovered with the VM thread count, so the number of
                            // VM tasks in flight is at most host threads times VM threads.
                            discoverHostContents( proxmoxService,
                                                  di,
                                                  cluster,
                                                  timestamp,
                                                  childProgressListener,
                                                  node,
                                                  vmThreadCount );
                        } catch( Throwable t ) {
                            alerter.error( t );

                            // Classification uses the root cause, while the generic case stores
                            // the original throwable t.
                            Throwable rootCause = Utils.getRootCause( t );
                            failed[0].incrementAndGet();

                            // skipAlarm is decided inside the synchronized block but used outside
                            // it, so the alarm and database work do not hold the lock.
                            boolean skipAlarm = false;
                            synchronized( firstFoundException ) {
                                boolean physicalAgentCannotBeUpgraded = false;
                                boolean transporterConfirmation = false;
                                // These two flags describe what is stored so far, not the current
                                // failure; the branches below then update them for the current
                                // one.
                                if( firstFoundException[0] != null ) {
                                    physicalAgentCannotBeUpgraded = firstFoundException[0] instanceof PhysicalAgentCannotBeUpgradedException;
                                    transporterConfirmation = firstFoundException[0] instanceof TransporterConfirmationException;
                                }

                                // A physical-agent failure takes precedence: it replaces whatever
                                // was stored unless one is already stored, and nothing replaces it
                                // afterwards.
                                if( rootCause instanceof PhysicalAgentCannotBeUpgradedException ) {
                                    if( !physicalAgentCannotBeUpgraded ) {
                                        firstFoundException[0] = rootCause;
                                        physicalAgentCannotBeUpgraded = true;
                                    }
                                } else if( rootCause instanceof TransporterConfirmationException ) {   
                                    // A transporter-confirmation failure never displaces a stored
                                    // physical-agent failure. If one is already stored it only
                                    // increments its host count. Example: three nodes fail with
                                    // it, the first is stored and the other two each add one to
                                    // its count.
                                    if( !physicalAgentCannotBeUpgraded ) {
                                        if( !transporterConfirmation ) {
                                            firstFoundException[0] = rootCause;
                                        } else {
                                            ( (TransporterConfirmationException) firstFoundException[0] )
                                                            .increaseHostCount();
                                        }
                                    }
                                    // Set regardless of what is stored, so any
                                    // transporter-confirmation failure suppresses this node's
                                    // inaccessible alarm.
                                    transporterConfirmation = true;
                                } else if( firstFoundException[0] == null ) {
                                    // With nothing stored yet, the first generic failure is kept.
                                    firstFoundException[0] = t;
                                } else if( !physicalAgentCannotBeUpgraded && !transporterConfirmation
                                                && hostname.equalsIgnoreCase( di.getHost() ) ) {
                                    // A generic failure on the node whose id matches the item's
                                    // host, ignoring case, replaces an earlier generic one, so the
                                    // item's own host is reported in preference. Example: nodes
                                    // pve1 and pve2 fail in that order and the item's host is
                                    // pve2, so pve2's exception is kept.
                                    firstFoundException[0] = t;
                                }
                                // Suppresses the inaccessible alarm whenever the stored or current
                                // failure is physical-agent or transporter-confirmation, because
                                // those are reported at item level instead.
                                skipAlarm = physicalAgentCannotBeUpgraded || transporterConfirmation;
                            }

                            // The order of failures matters: a generic failure seen before any
                            // special one still raises its alarm.
                            if( skipAlarm == false ) {
                                AbstractEvent alarm = new ProxmoxHostInaccessible( di,
                                                node.getNode(),
                                                cluster.getName() );
                                alerter.alarmError( EventConstants.SOURCE.DISCOVERY, alarm );
                                try {
                                    // The host record is looked up by cluster and node id, and it
                                    // is marked inaccessible only when exactly one record matches;
                                    // zero or several matches are logged and skipped.
                                    List<ProxmoxHost> inaccessible = hostService.getByClusterAndHostUuid( cluster,
                                                                                                          hostname );
                                    if( inaccessible.size() == 1 ) {
                                        hostService.markInaccessible( inaccessible.get( 0 ), timestamp );
                                    } else {
                                        alerter.l7info( Options.prefixedBy( di ),
                                                        "proxmox.services.discovery.host.discovery.problem.skip",
                                                        hostname,
                                                        inaccessible.size() );
                                    }
                                } catch( ProxmoxDiscoveryServiceException e ) {
                                    alerter.error( e );
                                }
                            }
                        }
                    } finally {
                        // Released even when discovery or alarm handling throws, so the final wait
                        // cannot block because of a failed node.
                        hostDiscoverySemaphore.release();
                    }
                } );

            }
            // ensure all threads operations are complete by waiting for all tasks to release the semaphore 
            hostDiscoverySemaphore.acquire( hostThreadCount );
            // Taking all hostThreadCount permits succeeds only after every queued task has
            // released its permit; giving them back leaves the semaphore as it started.
            hostDiscoverySemaphore.release( hostThreadCount );

            // A new item fails only when every node failed. Example: two of three nodes fail and
            // the refresh continues; three of three fail and the stored exception is thrown.
            if( isNew ) {
                if( ( failed[0].get() == clusterNodes.size() ) ) {
                    if( (firstFoundException[0] != null) ) {
                        throw firstFoundException[0];
                    }
                }
            }

            // physical agent and transporter confirmation problems are always passed on to be reported
            if( firstFoundException[0] != null ) {
                // These two types are rethrown for new and existing items alike, so handleFailure
                // can raise the confirm-to-proceed or cannot-upgrade alarm.
                if( firstFoundException[0] instanceof PhysicalAgentCannotBeUpgradedException
                                || firstFoundException[0] instanceof TransporterConfirmationException ) {
                    throw firstFoundException[0];
                }
            }
        } else {
            // One node gets the whole thread budget. Example: 2 host threads and 4 VM threads
            // allow 8 concurrent VM tasks.
            int discoveryThreadCount = vmThreadCount * hostThreadCount;
            // The uniqueness detector also picks the node for a standalone host item.
            Node node = proxmoxUniquenessDetector.getNode( proxmoxService, di );
            // Runs on the calling thread with the full progress span, with a null cluster; any
            // exception propagates to doRefresh.
            discoverHostContents( proxmoxService, di, null, timestamp, pl, node, discoveryThreadCount );
        }
    }


    /**
     * Discovers everything on one node in a fixed order: host, networks, storages, pools, VMs,
     * then transporter address and configuration. Progress marks 10, 15, 20, 25, VM span 25 to 80,
     * 90 and 100 show where it stands. Failures listing networks, storages, pools or VMs, in host
     * discovery or in transporter setup, propagate; failures of single networks, storages, pools
     * or VMs are logged and skipped.
     */
    private void discoverHostContents( ProxmoxService proxmoxService,
                                       ProxmoxDiscoveryItem di,
                                       ProxmoxCluster cluster,
                                       DateTime timestamp,
                                       ProgressListener pl,
                                       Node node,
                                       Integer discoveryThreadCount )
                    throws Exception
    {

        // The context starts with no host, since the host record comes from discoverHost; it is
        // set before any other step reads context.getHost().
        RefreshContext context = new RefreshContext( di, cluster, null, proxmoxService, timestamp );
        ProxmoxHost proxmoxHost = discoverHost( context, node );
        // Refresh the context with ProxmoxHost
        context.setHost( proxmoxHost );

        pl.report( 10 );

        discoverNetworks( context );
        pl.report( 15 );

        discoverStorages( context );
        pl.report( 20 );

        discoverPools( context );
        pl.report( 25 );

        // discover all VMs
        discoverVms( pl.withSpan( 25, 80 ),
                     discoveryThreadCount,
                     context );
        pl.report( 90 );
        // The address is updated from the host only when a transporter record for this host
        // already exists before configuration.
        TransporterHost proxmoxHostTransporter = proxmoxTransporterHostService.getTransporterOnProxmoxHost( proxmoxHost );
        if( proxmoxHostTransporter != null ) {
            // Update IP address for Transporter which installed on Host 
            updateTransporterAddressesFromHost(
                            proxmoxHost,
                            proxmoxHostTransporter );
        }

        // Items whose name contains "-st" skip transporter setup entirely and only log a warning.
        boolean ignoredTransporterDeployment = di.getName().contains( "-st" );
        if( !ignoredTransporterDeployment ) {
            // Transporter setup gets the 90 to 99 span; a failure here propagates and fails this
            // node.
            configureTransporter( proxmoxHost, di, pl.withSpan( 90, 99 ) );
        } else {
            alerter.warn( "Skipped transporter deployment for  " + proxmoxHost.getName() );
        }

        pl.report( 100 );

        // Standalone hosts always get the unsupported-version alarm check; cluster hosts get it
        // only when the cluster is flagged unsupported, since discoverHosts checks the cluster
        // once.
        if( cluster == null || cluster.isUnsupported() ) {
            checkAndDisplayUnSupportedVersionProtectionAlarms( di, proxmoxHost );
        }
    }

    /**
     * Lists the host's storages by its API host id and discovers each one; a failing storage is
     * logged and the rest continue, but a failing list call propagates.
     */
    private void discoverStorages( RefreshContext context )
                    throws Exception
    {

        ProxmoxDiscoveryItem di = context.getDiscoveryItem();

        ProxmoxService proxmoxService = context.getProxmoxService();

        // context.getHost() must already be set, which discoverHostContents does before this call.
        List<Storage> storages = proxmoxService.getStorages( new GetStoragesRequest(
                        context.getHost().getApiHostId() ) )
                                               .getStorages();

        alerter.l7info( Options.prefixedBy( di ),
                        "proxmox.services.discovery.storage.members",
                        storages.size(),
                        StringUtils.join( storages.stream().map( Storage::getStorage ).collect( Collectors.toList() ),
                                          ',' ) );
        // Each storage gets its own request that shares the context, so it is linked to this item,
        // host and timestamp.
        for( Storage storage : storages ) {
            try {
                StorageDiscoveryRequest request = new StorageDiscoveryRequest()
                                .setStorage( storage )
                                .setRefreshContext( context );

                storageService.discover( request );
            } catch( Throwable t ) {
                alerter.error( t );
            }
        }
    }

    /**
     * Discovers all pools returned by the API and logs their ids. Unlike storages and networks,
     * the pool list is not filtered by host id here, so on a cluster each node task fetches the
     * same pools.
     */
    private void discoverPools( RefreshContext context )
                    throws Exception
    {

        ProxmoxDiscoveryItem di = context.getDiscoveryItem();

        ProxmoxService proxmoxService = context.getProxmoxService();

        List<Pool> pools = proxmoxService.getPools().getPools();

        alerter.l7info( Options.prefixedBy( di ),
                        "proxmox.services.discovery.pool.members",
                        pools.size(),
                        StringUtils.join( pools.stream().map( Pool::getPoolId ).collect( Collectors.toList() ), ',' ) );

        // Per-pool failures are logged and skipped, so one bad pool does not stop the node.
        for( Pool pool : pools ) {
            try {
                PoolDiscoveryRequest request = new PoolDiscoveryRequest()
                                .setPool( pool )
                                .setRefreshContext( context );

                poolService.discover( request );
            } catch( Throwable t ) {
                alerter.error( t );
            }
        }
    }

    /**
     * Maps a failure's root cause to one alarm type and delivers it as a global alarm or as an
     * alert attached to the item. Confirm-to-proceed cases are always attached and also set the
     * item's confirm flag. For new items the partly created contents are removed. Errors during
     * delivery are only logged.
     */
    private void handleFailure( ProxmoxDiscoveryItem di,
                                AbstractRequest.ERROR_TARGET preferredErrorTarget,
                                Throwable originalException,
                                boolean isClusterMode )
    {
        // Classification checks in a fixed order and the first match wins; alarm selection below
        // uses a different order and adds the connection-exception test, which has no flag.
        boolean isDuplicate = false;
        boolean isDifferent = false;
        boolean isWrongVersion = false;
        boolean isInvalidLogin = false;
        boolean isAccessDenied = false;
        boolean isSshTimeout = false;
        boolean isAboveSupportedProxmoxHostVersion = false;
        boolean isNoClusterInfo = false;
        boolean isTransporterConfirmation = false;
        boolean isPhysicalAgentCannotBeUpgraded = false;
        boolean isTemporaryLocationDoesNotExist = false;
        ProxmoxDiscoveryItem existingDi = null;
        int hostCount = 0;
        CommonConstants.CONFIRM_REASON confirmReason = null;

        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        // All tests use the innermost cause, so wrapping by ProxmoxDiscoveryServiceException or
        // other layers does not change the result.
        Throwable rootCause = Utils.getRootCause( originalException );

        if( rootCause instanceof WrongProxmoxHostVersionException ) {
            isWrongVersion = true;
        } else if( rootCause instanceof AboveSupportedProxmoxHostVersionException ) {
            isAboveSupportedProxmoxHostVersion = true;
            confirmReason = CommonConstants.CONFIRM_REASON.NEW_VERSION;
        } else if( SshUtils.isAccessDeniedException( rootCause ) || ProxmoxUtils.isAccessForbiddenException( rootCause ) ) {
            isAccessDenied = true;
        } else if( SshUtils.isTimeoutException( rootCause ) ) {
            isSshTimeout = true;
        } else if( ProxmoxUtils.isNotAuthorizedException( rootCause ) ) {
            isInvalidLogin = true;
        } else if( rootCause instanceof DuplicateProxmoxHostException ) {
            isDuplicate = true;
            existingDi = ( (DuplicateProxmoxHostException) rootCause ).getExistingDi();
        } else if( rootCause instanceof ProxmoxHostHasNoClusterInfoException ) {
            isNoClusterInfo = true;
        } else if( rootCause instanceof ProxmoxTemporaryLocationDoesNotExist ) {
            isTemporaryLocationDoesNotExist = true;
        } else if( rootCause instanceof TransporterConfirmationException  ) {
            isTransporterConfirmation = true;
            hostCount = ( (TransporterConfirmationException) rootCause ).getHostCount();
            confirmReason = ( (TransporterConfirmationException) rootCause ).getConfirmReason();
        } else if( rootCause instanceof PhysicalAgentCannotBeUpgradedException  ) {
            isPhysicalAgentCannotBeUpgraded = true;
        }

        // DifferentProxmoxHostException counts only for existing items; checkUniqueness throws it
        // only for those, so a new item never takes this path.
        if( !isNew && rootCause instanceof DifferentProxmoxHostException ) {
            isDifferent = true;
        }

        String typeName = getDiTypeName( isClusterMode );

        AbstractEvent alarm = null;
        boolean preserveTitle = false;

        // Alarm precedence: wrong version, above supported version, access denied, invalid login,
        // different host, duplicate, no cluster info, SSH timeout, connection error, missing
        // temporary location, transporter confirmation, physical agent, and otherwise a generic
        // EventError63 with the cause description.
        if( isWrongVersion ) {
            alarm = new ProxmoxVersionNotSupportedAlarm( di, typeName );
        } else if( isAboveSupportedProxmoxHostVersion ) {
            alarm = new ProxmoxConfirmToProceedAlarm( di, typeName );
        } else if( isAccessDenied ) {
            alarm = new ProxmoxAccessDeniedAlarm( di, typeName );
        } else if( isInvalidLogin ) {
            alarm = new ProxmoxInvalidLoginAlarm( di, typeName );
        } else if( isDifferent ) {
            alarm = new ProxmoxCannotEditParametersAlarm( di, typeName );
        } else if( isDuplicate ) {
            alarm = new EventError64( di, typeName, existingDi );
        } else if( isNoClusterInfo ) {
            alarm = new ProxmoxHostHasNoClusterInfoAlarm( di, typeName );
        } else if( isSshTimeout ) {
            alarm = new ProxmoxSshNotEnabledAlarm( di, typeName );
        } else if( Utils.isConnectionException( rootCause ) ) {
            // A connection error has no flag; it is tested here, after SSH timeout and before the
            // temporary location case.
            alarm = new ProxmoxCannotConnectAlarm( di, typeName );
        } else if( isTemporaryLocationDoesNotExist ) {
            alarm = new ProxmoxTemporaryLocationDoesNotExistAlarm( di, typeName );
        } else if( isTransporterConfirmation ) {
            alarm = new TransporterConfirmationAlarm( di, confirmReason, hostCount );
            // The transporter-confirmation and physical-agent alarms keep their own titles instead
            // of the generic add, edit or refresh title.
            preserveTitle = true;
        } else if( isPhysicalAgentCannotBeUpgraded ) {
            alarm = new ProxmoxPhysicalAgentCannotBeUpgradedAlarm( di );
            preserveTitle = true;
        } else {
            alarm = new EventError63( di, typeName, Utils.getDescription( rootCause ) );
        }

        try {
            // These two cases wait for user confirmation, so they bypass the global alarm even
            // when the request prefers it.
            boolean isConfirmToProceed = isAboveSupportedProxmoxHostVersion || isTransporterConfirmation;

            // Only non-confirmation errors on an alarm-preferring request raise a global alarm;
            // everything else is attached to the item.
            if( preferredErrorTarget.isAlarm() && !isConfirmToProceed ) {
                alerter.alarmError( EventConstants.SOURCE.DISCOVERY, alarm );
            } else {
                // Same title rule as in run: add, then edit, then refresh; preserved titles skip
                // it.
                String title = alarm.getTitle();
                if( !preserveTitle ) {
                    title = Lang.get(
                        (isNew ? "proxmox.event.di.cannot.add.title"
                               : (hasChanges ? "proxmox.event.di.cannot.edit.title"
                                             : "proxmox.event.di.cannot.refresh.title")),
                        typeName );
                }
                Alert alert = new Alert( 0L, title, alarm.getDescription() );
                hypervisorDiscoveryService.attachAlert( di, alert );
            }

            // Stores the confirm reason on the item, NEW_VERSION or the reason carried by the
            // transporter exception, so the next refresh can proceed once confirmed; doRefresh
            // clears the flag after the version checks pass.
            if( isConfirmToProceed ) {
                proxmoxDiscoveryItemService.setConfirmToProceed( di, true, confirmReason );
            }

            // A new item that failed keeps no discovered contents; the item itself is not removed
            // here.
            if( isNew ) {
                // roll back
                removeDiscoveryItemOperation.removeDiscoveryItemContents( di );
            }
        } catch( Exception e ) {
            alerter.error( e );
        }
    }

    /**
     * Makes sure the Proxmox host has a working universal transporter. With no transporter record
     * it detects one on the host under a deploy lock: if absent it deploys and discovers a new
     * one; if present it adds it, upgrading a physical agent or injecting a key. With an existing
     * record it updates it and upgrades a physical agent. Any failure removes a transporter
     * created here, destroying it only if it was deployed, and is rethrown wrapped.
     */
    private void configureTransporter( ProxmoxHost proxmoxHost,
                                       ProxmoxDiscoveryItem di,
                                       ProgressListener pl )
                    throws Exception
    {
        // These flags drive cleanup: created means a record was made, deployed means software was
        // installed and must be destroyed too.
        TransporterHost transporterHost = null;
        boolean transporterWasCreated = false;
        boolean transporterWasDeployed = false;
        boolean runDeploy = false;
        boolean physicalAgentDetected = false;
        // Resolved once and used for detection, deployment and the requests below.
        String host = getHostNameOrIp( proxmoxHost );
        LockResult deployLock = null;
        try {
            alerter.l7info( Options.prefixedBy( proxmoxHost ), "proxmox.services.discovery.setup.transporter", host );
            // A non-null record skips detection and locking and goes to the update branch.
            transporterHost = proxmoxTransporterHostService.getTransporterOnProxmoxHost( proxmoxHost );

            TransporterHost proxyTransporterHost = ProxmoxUtils.getProxyTransporter( gr, di );        
            if( transporterHost == null ) {
                // Locks on the item's host, not the resolved Proxmox host address, for the whole
                // detection and deployment; it is released in finally only if taken.
                deployLock = lockHostForTransporterDetectionOrDeployment( di.getHost() );
                // Key detection runs over SSH as a Linux PHYSICAL type with the item's credentials
                // and port; its key feeds the detection request below.
                DetectTransporterKeyOnHostResponse detectTransporterKeyOnHostResponse = transporterService.detectTransporterKeyOnHost(
                                new DetectTransporterKeyOnHostRequest()
                                                .setType( TransporterHost.TYPE.PHYSICAL )
                                                .setTargetOs( DetectTransporterKeyOnHostRequest.TARGET_OS.LINUX )
                                                .setHost( host )
                                                .setSshPort( di.getSshPort() )
                                                .setEntranceCredentials( new UsernamePasswordCredentials( di
                                                                .getUsername(), di.getPassword() ) )
                                                .setProxyTransporterHost( proxyTransporterHost ) );

                boolean isNewDi = di.getStateInfo().getChangeStatus().createIsPending();
                DetectTransporterOnHostRequest detectTransporterOnHostRequest = new DetectTransporterOnHostRequest( host,
                                detectTransporterKeyOnHostResponse.getKey(),
                                proxyTransporterHost ); 
                // New items use quick detection; existing items use full detection.
                detectTransporterOnHostRequest.setQuickDetection( isNewDi );
                DetectTransporterOnHostResponse detectionResponse = transporterService
                                .detectTransporterOnHost( detectTransporterOnHostRequest );
                // Deployment is needed only when no transporter is found on the host.
                runDeploy = !detectionResponse.isPresentOnHost();
                // The detected version decides whether the software found is a physical agent
                // rather than a universal transporter.
                physicalAgentDetected = DeployUtils.isPhysicalTransporter( detectionResponse.getVersion() );
                if( detectionResponse.isPresentOnHost() ) {
                    transporterHost = detectionResponse.getTransporterHost();

                    // A found physical agent either stops the refresh or continues to the
                    // add-and-upgrade path below.
                    if( physicalAgentDetected ) {
                        // A tenant other than the master tenant cannot take over a physical agent
                        // whose physical machine has a master tenant id, so this fails with
                        // PhysicalAgentCannotBeUpgradedException.
                        if( MultitenancyInfoService.isMasterTenant() == false
                                        && transporterHost != null
                                        && transporterHost.getPhysicalDeploymentInfo() != null
                                        && transporterHost.getPhysicalDeploymentInfo().getPhysicalMachine()
                                                          .getMasterTenantVid() != null ) {
                            throw new PhysicalAgentCannotBeUpgradedException();
                        } else if( di.getConfirmed() == false ) {
                            // Otherwise an unconfirmed item must be confirmed before upgrading a
                            // physical agent; confirmed items continue.
                            throw new TransporterConfirmationException ( CommonConstants.CONFIRM_REASON.UPGRADE_PHYSICAL_AGENT_TO_TRANSPORTER );
                        }
                    } else {
                        // if universal already installed, switch transporter type to universal, then continue usual flow
                        if( transporterHost != null && transporterHost.getType() != TransporterHost.TYPE.UNIVERSAL ) {
                            // A found transporter of another type is switched to UNIVERSAL and
                            // then handled by the update branch.
                            transporterHostService.changeType( transporterHost, TransporterHost.TYPE.UNIVERSAL );
                        }
                    }
                }
            }

            // Reached with null either because nothing was found, or because detection found
            // software but returned no transporter record.
            if( transporterHost == null ) {
                if( runDeploy ) {
                    // Fresh install: the request gets the default ports, load factor and flags
                    // from fillDefaultData.
                    DeployUniversalTransporterRequest request = constructUniversalTransporterRequest( proxmoxHost,
                                                                                                      host );
                    EditTransporterResponse response = universalTransporterService.deploy( request );
                    transporterHost = response.getTransporterHost();
                    transporterWasCreated = true;
                    alerter.l7info( Options.prefixedBy( proxmoxHost ), "universal.services.discovery.deploy.transporter", host );
                    // UPGRADE_MODE.NONE, since the software was just deployed.
                    DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                                    .setTransporterHost( transporterHost )
                                    .setUpgradeMode( DiscoverTransporterRequest.UPGRADE_MODE.NONE ) 
                                    .setProxyTransporterHost( proxyTransporterHost );
                    transporterService.deployAndDiscover( discoverRequest );
                    transporterWasDeployed = true;
                    // The state is read after deploy and discovery; anything but OK fails here,
                    // and cleanup then destroys the deployed transporter.
                    transporterHost = gr.reattach( transporterHost );
                    if( !transporterHost.getState().equals( Stateful.STATE.OK ) ) {
                        throw new TransporterServiceException(
                                        Lang.get( "universal.services.discovery.deploy.transporter.inaccessible" ) );
                    }
                } else {
                    // Software exists but no record: a record is added, with the item's capability
                    // settings copied only for a physical agent.
                    AddUniversalTransporterRequest request = constructAddUniversalTransporterRequest( proxmoxHost,
                                                                                                      host );

                    if( physicalAgentDetected ) {
                        request.setAllowRepositoryManagementCapability( di.getAllowRepositoryManagementCapability() );
                        request.setAllowVmwarevSphereCapability( di.getAllowVmwarevsphereCapability() );
                    }

                    EditTransporterResponse response = universalTransporterService.add( request );
                    transporterHost = response.getTransporterHost();
                    transporterWasCreated = true;
                    if( physicalAgentDetected ) {
                        // A physical agent is upgraded in place; otherwise the key is injected and
                        // outdated versions must be upgraded during discovery.
                        upgradePhysicalAgentToUniversalTransporter( pl, transporterHost, proxyTransporterHost );
                    } else {
                        // inject key & discover
                        DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                                        .setTransporterHost( transporterHost )
                                        .setUpgradeMode( DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED )
                                        .setProxyTransporterHost( proxyTransporterHost );

                        transporterService.injectKeyAndDiscover( discoverRequest );
                    }
                }
            } else {
                // Failures in the update path are logged and swallowed, so an existing transporter
                // never fails host discovery; a lock failure also logs a skip warning.
                try {
                    // For an existing record the physical-agent test uses its stored runtime
                    // version, not a fresh detection.
                    physicalAgentDetected = DeployUtils
                                    .isPhysicalTransporter( transporterHost.getRuntimeInfo().getVersion() );
                    UpdateUniversalTransporterRequest request = createUpdateUniversalTransporterRequest(
                                    proxmoxHost,
                                    host,
                                    transporterHost,
                                    proxyTransporterHost );

                    if( physicalAgentDetected ) {
                        request.setAllowRepositoryManagementCapability( di.getAllowRepositoryManagementCapability() );
                        request.setAllowVmwarevSphereCapability( di.getAllowVmwarevsphereCapability() );
                    }

                    // The update request carries the record's id and current settings with type
                    // UNIVERSAL.
                    EditTransporterResponse response = universalTransporterService.update( request );
                    transporterHost = response.getTransporterHost();
                    if( physicalAgentDetected ) {
                        upgradePhysicalAgentToUniversalTransporter( pl, transporterHost, proxyTransporterHost );
                    }
                } catch( Exception e ) {
                    alerter.error( e );
                    // a lock failure is reported as a skipped transporter setup
                    Throwable cause = ExceptionUtils.getRootCause( e );
                    if( cause instanceof LockServiceException ) {
                        alerter.l7warn( Options.prefixedBy( proxmoxHost ), "proxmox.services.discovery.setup.transporter.skip" );
                    }
                }
            }

        } catch( Throwable t ) {
            // attempt to clean up
            if( transporterWasCreated ) {
                // The transporter was created in this call, so it is removed; destroy is set only
                // if it was deployed. Removal errors are ignored so the original failure is
                // rethrown.
                try {
                    transporterService.remove( new RemoveTransporterRequest()
                                    .setInstance( transporterHost )
                                    .setDestroy( transporterWasDeployed )
                                    .setDestroyDeployIsPending( false ) );
                } catch( TransporterServiceException e ) {
                    // cleanup failures are ignored
                }
            }

            // Wrapped so that handleFailure can still find the original cause through the
            // root-cause chain.
            throw new ProxmoxDiscoveryServiceException( t );
        }finally {
            // Released only when taken, which happens only on the detection path.
            if( deployLock != null ) {
                lockService.unlock( deployLock );
            }
        }
    }

    /**
     * Upgrades a physical agent to a universal transporter under an exclusive transporter lock. A
     * result other than SUCCEEDED fails, otherwise the transporter is rediscovered and a
     * transporter-source warning is raised. The lock is released in finally whenever it was
     * obtained.
     */
    private void upgradePhysicalAgentToUniversalTransporter( ProgressListener pl,
                                                                    TransporterHost transporterHost,
                                                                    TransporterHost proxyTransporterHost ) throws Exception
    {
        LockResult lock = null;
        try
        {
            lock = lockService.lock( LockRequest.exclusive(
                                             transporterHost,
                                             LockOwner.create( "proxmox.services.discovery.item.lock.discovery" ),
                                             true,
                                             LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER ) );
            // Fails if the lock was not granted, so the upgrade never runs without it.
            LockUtils.assertLocked( lock );

            // Progress from the caller's span is passed into the upgrade.
            UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest()
                                                             .setTransporterHost( transporterHost )
                                                             .setProgressListener( pl )
                                                             .setUpgradeMode( DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED )
                                                             .setProxyTransporterHost( proxyTransporterHost );

            UpgradeTransporterResponse upgradeResponse = universalTransporterServiceIntegration.upgrade( upgradeRequest );

            if( !upgradeResponse.getResult().equals( UpgradeTransporterResponse.RESULT.SUCCEEDED ) )
            {
                throw new TransporterServiceException(
                                Lang.get( "universal.services.discovery.upgrade.agent.failed" ) );
            }

            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                                                         .setTransporterHost( transporterHost )
                                                         .setProxyTransporterHost( proxyTransporterHost )
                                                         .setUpgradeMode( DiscoverTransporterRequest.UPGRADE_MODE.NONE );

            // Rediscovery uses UPGRADE_MODE.NONE because the upgrade has just run.
            transporterService.discover( discoverRequest );
            // EventError338 is raised as a warning after every successful upgrade.
            alerter.alarmWarning( EventConstants.SOURCE.TRANSPORTER, new EventError338( transporterHost ) );
        } finally
        {
            if( lock != null )
            {
                lockService.unlock( lock );
            }
        }
    }

    /**
     * Deploy request for a fresh transporter named after the Proxmox host, filled with the
     * defaults from fillDefaultData.
     */
    private DeployUniversalTransporterRequest constructUniversalTransporterRequest( ProxmoxHost proxmoxHost, String host )
    {
        DeployUniversalTransporterRequest request = new DeployUniversalTransporterRequest();

        request.setProxmoxHost( proxmoxHost )
               .setHost( host )
               .setName( proxmoxHost.getName() );

        fillDefaultData( request );

        return request;
    }

    /**
     * Same fields and defaults as the deploy request, but builds an add request for software
     * already present on the host.
     */
    private AddUniversalTransporterRequest constructAddUniversalTransporterRequest( ProxmoxHost proxmoxHost, String host )
    {
        AddUniversalTransporterRequest request = new AddUniversalTransporterRequest();

        request.setProxmoxHost( proxmoxHost )
               .setHost( host )
               .setName( proxmoxHost.getName() );

        fillDefaultData( request );

        return request;
    }

    /**
     * Applies default port, data port range, load factor and a localized description with the
     * branded application name. Additional load is 0, logging is AUTO, modification is prevented,
     * and firewalled and local are false. Both add and deploy requests pass through here.
     */
    private void fillDefaultData( AddTransporterRequest request )
    {
        {
            Integer port = CommonConstants.DEFAULT_TRANSPORTER_PORT;
            Integer rangeStart = CommonConstants.DEFAULT_TRANSPORTER_RANGE_START;
            Integer rangeEnd = CommonConstants.DEFAULT_TRANSPORTER_RANGE_END;
            Integer maxLoad = CommonConstants.DEFAULT_LOAD_FACTOR_FOR_PROXMOX;

            String applicationName = BrandingResolver.getApplicationName();

            request.setDescription( Lang.get(
                                            "universal.services.discovery.transporter.injected.description",
                                            applicationName ) )
                   .setLoadFactor( maxLoad )
                   .setAdditionalLoadFactor( 0 )
                   .setLoggingLevel( TransporterHost.LOGGING_LEVEL.AUTO )
                   .setPreventModification( true )
                   .setFirewalled( false )
                   .setLocal( false )
                   .setPort( port )
                   .setDataPortRangeStart( rangeStart )
                   .setDataPortRangeEnd( rangeEnd );
        }
    }

    /**
     * Builds an update that keeps the transporter's own name, description, load factors, logging
     * level, ports and proxy role. It forces type UNIVERSAL, prevents modification and sets
     * firewalled and local to false. The proxy transporter comes from the discovery item.
     */
    private UpdateUniversalTransporterRequest createUpdateUniversalTransporterRequest( ProxmoxHost proxmoxHost,
                                                                                              String host,
                                                                                              TransporterHost transporterHost,
                                                                                              TransporterHost proxyTransporterHost )
    {
        UpdateUniversalTransporterRequest request = new UpdateUniversalTransporterRequest();

        request.setProxmoxHost( proxmoxHost )
               .setHost( host )
               .setName( transporterHost.getName() )
               .setDescription( transporterHost.getDescription() )
               .setLoadFactor( transporterHost.getLoadFactor() )
               .setAdditionalLoadFactor( transporterHost.getAdditionalLoadFactor() )
               .setLoggingLevel( transporterHost.getLoggingLevel() )
               .setPreventModification( true )
               .setFirewalled( false )
               .setLocal( false )
               .setPort( transporterHost.getPort() )
               .setDataPortRangeStart( transporterHost.getDataPortRangeStart() )
               .setDataPortRangeEnd( transporterHost.getDataPortRangeEnd() )
               .setType( TransporterHost.TYPE.UNIVERSAL )
               .setProxyTransporter( transporterHost.getIsProxyTransporter() )
               .setProxyTransporterHost( proxyTransporterHost );

       // The id ties the update to the existing record instead of creating a new one.
       request.setId( transporterHost.getId() );

        return request;
    }
    
    /**
     * Sets the transporter's address to the Proxmox host's current hostname or IP; any error is
     * rethrown wrapped.
     */
    private void updateTransporterAddressesFromHost( ProxmoxHost host,
                                                     TransporterHost transporterHost )
                    throws ProxmoxDiscoveryServiceException
    {
        try {
            String hostNameOrIp = getHostNameOrIp( host );
            transporterHostService.setAddress( transporterHost, hostNameOrIp );
        } catch( Exception e ) {
            throw new ProxmoxDiscoveryServiceException( e );
        }
    }

    /**
     * Reads the value inside gr.readAndReturn and casts the closure's result to String; a failure
     * propagates to the caller.
     */
    private String getHostNameOrIp( ProxmoxHost proxmoxHost ) throws Exception
    {
        return (String) gr.readAndReturn( new ExecuteAndReturnClosure()
                {
                    @Override
                    public <T> T execute()
                    {
                        ProxmoxHost localHost = gr.reattach( proxmoxHost );
                        return (T) localHost.getHostNameOrIp();
                    }
                } );
    }

    /**
     * Maps the uniqueness assessment to proceed or fail. NOTHING_FOUND is accepted only for new
     * items. MATCH_FOUND always proceeds. DUPLICATE_FOUND fails with DifferentProxmoxHostException
     * for existing items and with DuplicateProxmoxHostException, carrying the other item, for new
     * ones. Any other result throws FeatureNotSupportedException.
     */
    private void checkUniqueness( ProxmoxDiscoveryItem di,
                                  boolean isNew,
                                  boolean isClusterMode,
                                  String proxmoxVersion,
                                  ProxmoxService proxmoxService )
                    throws DifferentProxmoxHostException,
                    DuplicateProxmoxHostException,
                    ProxmoxDiscoveryServiceException
    {
        UniquenessAssessmentResult result = proxmoxUniquenessDetector.isHostOrClusterUnique( proxmoxService,
                                                                                             di,
                                                                                             isClusterMode,
                                                                                             proxmoxVersion );
        switch( result.getResult() ) {
            case NOTHING_FOUND:
                // An existing item that no longer matches anything is treated as pointing at a
                // different host.
                if( !isNew ) {
                    throw new DifferentProxmoxHostException();
                }
                break;
            case MATCH_FOUND:
                break;
            case DUPLICATE_FOUND:
                if( !isNew ) {
                    throw new DifferentProxmoxHostException();
                }
                // Only new items reach this; the existing item is carried so the alarm can name
                // it.
                throw new DuplicateProxmoxHostException( result.getExistingDi() );
            default:
                throw new FeatureNotSupportedException();
        }
    }

    /**
     * Lists networks for the host's API id and discovers each; a single failure is logged and the
     * rest continue.
     */
    private void discoverNetworks( RefreshContext context ) throws Exception
    {
        ProxmoxService proxmoxService = context.getProxmoxService();
        List<NetWork> networks = proxmoxService.getNetworks( new GetNetworksRequest(
                        context.getHost().getApiHostId() ) ).getNetWorks();

        for( NetWork network : networks ) {
            try {
                NetworkDiscoveryRequest request = new NetworkDiscoveryRequest()
                                .setNetwork( network )
                                .setRefreshContext( context );

                networkService.discover( request );
            } catch( Throwable t ) {
                alerter.error( t );
            }
        }
    }


    /**
     * Discovers each VM on the host in parallel, up to vmThreadCount tasks at once. Each task
     * fetches the VM config, discovers the VM, its savepoints and its replica flag, and reports
     * progress. The method waits for all tasks by reacquiring every permit. An empty list queues
     * nothing and returns at once.
     */
    private void discoverVms( ProgressListener pl,
                              Integer vmThreadCount,
                              RefreshContext context )
                    throws Exception
    {

        ProxmoxHost host = context.getHost();

        // All VMs are listed once for the host's API id; each task then fetches its own config.
        GetVirtualMachinesResponse response = context.getProxmoxService().getVirtualMachines(
                        new GetVirtualMachinesRequest( host.getApiHostId(), true ) );

        List<VirtualMachine> vmList = response.getVirtualMachines();
        int total = vmList.size();
        // Shared across tasks to count completions for progress.
        AtomicInteger counter = new AtomicInteger( 0 );
        Semaphore vmDiscoverySemaphore = new Semaphore( vmThreadCount );
        for( VirtualMachine proxmoxVm : vmList ) {
            // The permit is taken before queuing and released in the task's finally.
            vmDiscoverySemaphore.acquire();
            String taskName = Lang.get( "proxmox.services.discovery.vm.parallel.task", proxmoxVm.getName() );
            taskExecutorService.queue( taskName, BasicAccountInfo.create(), factory -> {
                try {
                    // A config fetch failure is wrapped in a RuntimeException thrown from the
                    // task; it skips that VM's discovery and progress but still releases the
                    // permit.
                    VirtualMachineConfig proxmoxVmConfig = context.getProxmoxService().getVirtualMachineConfig( new GetVirtualMachineConfigRequest(
                                    host.getApiHostId(), proxmoxVm.getVmId() ) )
                                                                  .getVmConfig();

                    VmDiscoveryRequest request = new VmDiscoveryRequest(
                                    context.getDiscoveryItem(),
                                    context.getHost(),
                                    proxmoxVmConfig,
                                    context.getTimestamp() ).setProxmoxService( context.getProxmoxService() );

                    // VM discovery, savepoints and the replica flag share one try; a failure is
                    // logged and the remaining steps for that VM are skipped.
                    try {
                        com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine vm = virtualMachineService.discover(
                                        request );
                        virtualMachineService.discoverSavepoints( context.getProxmoxService(), vm );
                        virtualMachineService.updateIsReplicaFlag( vm );
                    } catch( Throwable t ) {
                        alerter.error( t );
                    }
                } catch( Exception e ) {
                    throw new RuntimeException( e );
                } finally {
                    // The permit is released before progress is reported, so the final wait can
                    // finish while the last reports are still running.
                    vmDiscoverySemaphore.release();
                }

                // Integer percentage of completed VMs. Example: 3 of 8 done gives 300/8 = 37.
                // total is never zero here, since no task exists for an empty list.
                int progress = 100 * counter.incrementAndGet() / total;
                pl.report( progress );
            } );
        }

        // Returns only after all queued VM tasks have released their permits; the release restores
        // the count.
        vmDiscoverySemaphore.acquire( vmThreadCount );
        vmDiscoverySemaphore.release( vmThreadCount );
    }


    /**
     * Discovers the host record for one node through hostService using the shared context.
     */
    private ProxmoxHost discoverHost( RefreshContext context,
                                      Node node )
                    throws ProxmoxDiscoveryServiceException
    {
        HostDiscoveryRequest request = new HostDiscoveryRequest()
                        .setRefreshContext( context )
                        .setNode( node );
        ProxmoxHost proxmoxHost = hostService.discover( request );

        return proxmoxHost;
    }

    /**
     * Filters the plannedForRemoval map and removes the items it still lists, logging the map
     * before and after filtering when it is not empty. Any error is logged and swallowed, so a
     * removal problem does not stop the item from reaching the OK state.
     */
    private void removeInaccessibleItems( ProxmoxDiscoveryItem di,
                                          Map<HasTypeId, Set<Long>> plannedForRemoval )
    {
        try {
            if( !plannedForRemoval.isEmpty() ) {
                alerter.l7info( Options.prefixedBy( di ),
                                "proxmox.services.discovery.removal.dump1",
                                new SerializationUtils.PrettyPrintingMap( plannedForRemoval ).toString() );
            }
            // Runs between the two dumps, so the log shows the map as marked and as handed to
            // removal.
            filterRemoveListOperation.run( plannedForRemoval );
            if( !plannedForRemoval.isEmpty() ) {
                alerter.l7info( Options.prefixedBy( di ),
                                "proxmox.services.discovery.removal.dump2",
                                new SerializationUtils.PrettyPrintingMap( plannedForRemoval ).toString() );
            }
            // Receives the map as it stands after filtering, together with the item that owns the
            // entries.
            removeNotFoundItemsOperation.run( di, plannedForRemoval );
        } catch( Throwable t ) {
            alerter.error( t );
        }
    }
}
