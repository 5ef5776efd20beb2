/*
 * Runs a disk-mount recovery session in three steps kept on a shared DiskMountSessionContext.
 * prepareDisks checks the backup object, savepoint and repository, locks the savepoint, opens and
 * prepares a plugin virtual mount session, names the disks and marks the context ACTIVE.
 * mountDisks then reuses that session and the request id stored on the context: it locks the
 * transporter host, mounts the selected disks to the agent's host and returns the mounted
 * partition paths or an error response. closeSession closes the plugin session, emits a closed
 * event and always ends with unlockResources, which is also called when prepareDisks fails.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.flr.core.session.SessionLoggingUtils;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.events.DiskMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Processor of Disk Mount session
 *
 */
@Component
@Scope("prototype")
public class DiskMountSessionService extends CommonSessionService {

    /**
     * Used only to describe the hypervisor source object in VM connection error messages.
     */
    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * Turns a mount result into the resolver stored on the context after a successful mount.
     */
    @Autowired
    protected SessionLoggingUtils sessionLoggingUtils;

    /**
     * Single lock owner used for both the savepoint lock and the transporter load of every session
     * run by this service.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("RTS session service");
    /**
     * Minimum free repository space in bytes; the cast applies to 2, so the product is computed as
     * a long: 2 * 1024 * 1024 * 1024 = 2,147,483,648 bytes (2 GiB), with no int overflow.
     */
    private static final Long MIN_FREE_SPACE = (long) 2 * 1024 * 1024 * 1024;
    /**
     * Compared by exact equality with an exception message to detect a failed agent connection in
     * mountDisks.
     */
    private static final String CONNECTION_FAILED = "Connection cannot be established.";
    /**
     * Matched as a prefix of the partition type, so any type starting with this text counts as
     * swap.
     */
    private static final String LINUX_SWAP_PARTITION_TYPE = "linux-swap";

    /*
     * Prepare disks of session
     */
    public void prepareDisks( DiskMountSessionContext context, ItemRecoveryOperation operation, ItemProgressListener progressListener ) throws RtsItemRecoveryServiceException {
        // Declared outside the try so the catch block can put it in the failure message; it stays
        // null if the failure comes before the repository is resolved.
        String transporterName = null;
        try
        {
            // Each state change in prepareDisks is made while holding the context lock, so other
            // threads reading the context see operation and state change together.
            synchronized ( context.getLOCK() )
            {
                operation.setStarted();
                context.setState( AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING );
            }

            BackupObject bo = gr.get( BackupObject.class, context.getTargetId() );
            Savepoint sp = gr.get( Savepoint.class, context.getSpId() );
            BackupRepository br = backupRepositoryService.getActualBackupRepository( bo, sp );
            // The transporter name is read before the null checks so that even the early failures
            // below carry it into the wrapped error message.
            transporterName = (br == null) ? null : br.getTransporterHost().getName();

            if ( bo == null )
            {
                throw new RtsItemRecoveryServiceException( Lang.get( "services.rts.error.no.target.object" ) );
            }

            if ( sp == null )
            {
                throw new RtsItemRecoveryServiceException( Lang.get( "services.rts.error.no.target.sp" ) );
            }

            // checking br
            backupService.discover( DiscoverBackupRepositoryRequest.buildSilentSyncRefresh( br ) );
            br = gr.reattach( br ); // reattaching after lazy stat info refresh
            // A detached repository that allows interruption gets a request to interrupt space
            // reclaim; the session goes on only if that succeeds, while a detached repository that
            // cannot be interrupted is not rejected here.
            if ( br.getStateInfo().getAttached() == false && br.getStateInfo().canBeInterrupted() ) {
                InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest().setBr( br ).setReason( "flr" );
                if ( backupService.interruptSpaceReclaim( request ) == false ) {
                    throw new RtsItemRecoveryServiceException( Lang.get( "services.rts.error.br.not.attached" ) );
                }
            }

            // When stats are missing the free-space check is skipped; otherwise less than
            // MIN_FREE_SPACE free fails the session.
            if ( br.getStats() != null && br.getStats().isFreeLowerAbs( MIN_FREE_SPACE ) ) {
                throw new RtsItemRecoveryServiceException( Lang.get( "services.rts.error.br.free.space", br.getName() ) );
            }

            // The savepoint is locked before the plugin session is created, and the catch block
            // below releases it through unlockResources on any later failure.
            lockSavepoint( context, bo, sp, DEFAULT_LOCK_OWNER );

            // Builds the plugin request from the repository as a plugin DTO plus the backup object
            // and savepoint UUIDs.
            CreateRestoreFromBackupSessionRequest request = new CreateRestoreFromBackupSessionRequest( PluginDtoHelperService.toPluginType( gr, br, false ), bo.getUuid(), sp.getUuid(), null );
            VirtualMountSession session = getPluginRepositoryService().createVirtualMountSession( request );

            synchronized ( context.getLOCK() )
            {
                // A fresh random id ties this prepare call to the later mount; mountDisks reads it
                // back through context.getRequestId().
                String requestId = UUID.randomUUID().toString();
                context.setRequestId( requestId );
                operation.setRequest( new VirtualMountOpenRequest( false, null, progressListener, requestId, context.getBackupEncryptionInfo() ) );
                // The operation is registered on the context by its id before prepare starts, so
                // it is visible while the plugin works.
                context.getOperations().put( operation.getId(), operation );
            }

            // The plugin's prepare step lists the disks without mounting them; a null result is
            // treated as a prepare failure.
            VirtualMountOpenResult result = session.prepare( (VirtualMountOpenRequest) operation.getRequest() );
            if ( result == null )
            {
                throw new RtsItemRecoveryServiceException( Lang.get( "services.rts.diskmount.failure.prepare", transporterName ) );
            }

            VirtualMountDisk[] disks = result.getDisks();
            // The comparator calls the first disk greater whenever it is PHY, which moves physical
            // disks after LDM and LVM disks.
            Arrays.sort( disks, ( o1, o2 ) -> VirtualMountDisk.DISK_TYPE.PHY.equals( o1.getType() ) ? 1 : -1 );

            // Each disk type counts on its own: unnamed disks LDM, LDM, PHY get numbers 1 and 2
            // from the LDM key and 1 from the disk key.
            short[] diskCounter = new short[] { 0, 0, 0 }; // [0] counter for disks, [1] counter for LDM disks, [2] counter for LVM disks
            for ( VirtualMountDisk disk : disks )
            {
                String diskName;
                if ( disk.getName() != null && !disk.getName().isEmpty() )
                {
                    // name was set by PLUGIN, set it
                    diskName = disk.getName();
                }
                else
                {
                    // generate some name
                    switch ( disk.getType() )
                    {
                        case LDM:
                            diskName = Lang.get( "services.rts.ldm", ++diskCounter[ 1 ] );
                            break;
                        case LVM:
                            diskName = Lang.get( "services.rts.lvm", ++diskCounter[ 2 ] );
                            break;
                        case PHY:
                        // Any type other than LDM or LVM shares the PHY counter and the generic
                        // disk name.
                        default:
                            diskName = Lang.get( "services.rts.disk", ++diskCounter[ 0 ] );
                            break;
                    }
                }
                // Written back in both branches; for plugin-named disks this leaves the name
                // unchanged.
                disk.setName( diskName );
            }

            synchronized ( context.getLOCK() )
            {
                context.setVirtualMountSession( session ).setState( AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE );
                // The found count is the number of disks, or 0 when the result has none.
                operation.setResult( result ).setSucceeded().setFound( ( result.getDisks() == null ? 0 : result.getDisks().length ) );
            }
        }
        catch ( Throwable t )
        {
            // Any failure closes the context, marks the operation failed with the error
            // description and releases the session's locks before rethrowing.
            alerter.error( t );
            synchronized ( context.getLOCK() )
            {
                context.setState( AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED );
                operation.setFailed().setReason( Utils.getDescription( t ) );
            }
            unlockResources( context );
            // Plugin and backup-service errors are replaced by a generic prepare-failure message
            // naming the transporter; every other throwable is wrapped as is.
            if ( t instanceof GenericException || t instanceof BackupServiceException ) {
                throw new RtsItemRecoveryServiceException( Lang.get( "services.rts.diskmount.failure.prepare", transporterName ) );
            } else {
                throw new RtsItemRecoveryServiceException( t );
            }
        }
    }

    /**
     * Formats messageKey with two arguments: for a VM, the VM name and the hypervisor's
     * source-object label; for an IP connection, the address and a localized IP label. Other
     * connection types throw FeatureNotSupportedException.
     */
    public String getConnectionErrorMessage( DiskMountSessionContext context, AgentSessionContext agentContext, String messageKey ) {
        String reason;
        switch ( agentContext.getConnectionType() )
        {
            case VM:
                // The inventory object for the agent's vid is cast to VirtualMachine to read its
                // display name.
                String name = ((VirtualMachine) InventoryUtils.getExisting( gr, agentContext.getVid() )).getName();
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe( EventConstants.ACTIVITY.NONE, context.getHvType() );
                String type = jobTypeDescriptor.getSourceObject( false );
                reason = Lang.get( messageKey, name, type );
                break;
            case IP:
                reason = Lang.get( messageKey, agentContext.getIpAddress(), Lang.get( "services.rts.diskmount.failure.ipaddress" ) );
                break;
            default:
                throw new FeatureNotSupportedException( Lang.get( "services.rts.diskmount.failure.connection.type.not.supported", agentContext.getConnectionType() ) );
        }
        return reason;
    }

    /**
     * Needs a context already prepared by prepareDisks, since it uses the stored virtual mount
     * session and request id. Errors inside the try come back as a DiskMountResponse flagged as an
     * error, not as exceptions.
     */
    public DiskMountResponse mountDisks( DiskMountSessionContext context, AgentSessionContext agentContext, ItemProgressListener progressListener, MountDisksRequestDto mountDisksRequestDto ) {
        try
        {
            BackupObject bo = gr.get( BackupObject.class, context.getTargetId() );
            Savepoint sp = gr.get( Savepoint.class, context.getSpId() );
            BackupRepository br = backupRepositoryService.getActualBackupRepository( bo, sp );
            // The transporter load is taken only here, at mount time, and recorded on the context
            // for release when the session closes.
            lockTransporter( context, br.getTransporterHost(), bo, DEFAULT_LOCK_OWNER );

            alerter.l7info( "services.rts.opening.backup.session", context.getUuid(), bo.getName(), sp.getUuid(), br.getName(), br.getUuid(), br.getTransporterHost().getHost(), agentContext.getIpAddress() );

            VirtualMountSession session = context.getVirtualMountSession();
            TransporterHostInfo transporter = RtsUtils.createTransporterHostInfo( agentContext.getHostInfo() );

            // The mount target is the agent's host, built from the agent context before the mount
            // request is sent.
            session.setDestination( transporter );
            VirtualMountOpenRequest request = new VirtualMountOpenRequest( progressListener, context.getRequestId(),
                    Arrays.asList( mountDisksRequestDto.getSelectedDisks() ), context.getBackupEncryptionInfo() );
            VirtualMountOpenResult result = session.mount( request );

            VirtualMountDisk[] disks = result.getDisks();
            // A null or empty disk list is turned into an exception with the GENERIC reason, which
            // the catch below returns as an error response.
            if ( Objects.isNull( disks ) || disks.length == 0 ) {
                throw new RtsItemRecoveryServiceException( Lang.get( "services.rts.error.disks.not.mount" ), AgentServiceConstants.REASON.GENERIC );
            }
            context.setResolver( sessionLoggingUtils.logVirtualMountResult( result ) );

            List<String> volumes = new ArrayList<>();

            // Collects the mount path of each mounted partition. With isCheckAllPartitionsMounted
            // set, the first unmounted non-swap partition ends the call with an error response;
            // otherwise unmounted partitions are just left out. Example: with the check on, a
            // mounted partition at E: plus an unmounted linux-swap partition gives a success
            // response listing only E:.
            for ( VirtualMountDisk disk : disks ) {
                for ( VirtualMountPartition partition : disk.getPartitions() ) {
                    String partitionType = partition.getType();
                    // try take mount path from partition
                    if ( partition.getMountPath() != null && !partition.getMountPath().isEmpty() )
                    {
                        volumes.add( partition.getMountPath() );
                    }
                    else
                        // mount path doesn't present -> not mounted
                        if ( mountDisksRequestDto.isCheckAllPartitionsMounted() && !partitionType.startsWith( LINUX_SWAP_PARTITION_TYPE ) ) {
                            // linux-swap partition type indicates that the partition is a swap partition
                            return new DiskMountResponse( true, Lang.get( "services.rts.diskmount.failure.partition.not.mount" ) );
                        }
                }
            }

            // Success response carrying every collected mount path in disk and partition order.
            return new DiskMountResponse( volumes );
        }
        catch (Throwable t )
        {
            alerter.error( t );
            String reason = null;
            // Only an exact connection-failure message is replaced by the agent-specific text; any
            // other message is returned unchanged.
            if ( CONNECTION_FAILED.equals( t.getMessage() ) )
            {
                reason = getConnectionErrorMessage( context, agentContext, "services.rts.diskmount.failure.connection" );
            }
            // Falls back to the raw exception message when no connection-specific reason was
            // built.
            return new DiskMountResponse( true, reason == null ? t.getMessage() : reason );
        }
    }

    /*
    * Close session and unlock resources( transporter host)
    */
    public void closeSession( DiskMountSessionContext context ) throws RtsItemRecoveryServiceException
    {
        // Closes the plugin session only if prepareDisks got far enough to store one, then
        // publishes the session-closed event for the user session.
        try
        {
            if ( context.getVirtualMountSession() != null )
            {
                context.getVirtualMountSession().close();
            }

            alerter.eventInfo( EventConstants.SOURCE.RTS, new DiskMountSessionClosedEvent( context.getUserSessionId(), context.getUuid() ) );
        }
        catch ( Throwable t )
        {
            // Any failure while closing or publishing is wrapped, but the finally block still
            // releases the context's resources.
            throw new RtsItemRecoveryServiceException( t );
        }
        finally
        {
            unlockResources( context );
        }
    }

    /**
     * Locks are stored on the context before assertLocked runs, so a failed assertion still leaves
     * them on the context for unlockResources to release.
     */
    private void lockSavepoint( AbstractSessionContext context, BackupObject backupObject, Savepoint sp, LockOwner lockOwner ) throws BackupServiceException, LockServiceException
    {
        LockContainer locks = backupService.lockSavepointForProcessing( sp, backupObject, lockOwner, false, false, LockingConstants.LOCK_REASON.GRANULAR_RECOVERY );
        context.setLocks( locks );
        LockUtils.assertLocked( locks );
    }

    /**
     * Asks the transporter service for one GENERIC_TASK load unit on this transporter host,
     * described by the backup object's name and id. Any result other than SATISFIED throws.
     */
    private void lockTransporter( AbstractSessionContext context, TransporterHost transporter, BackupObject backupObject, LockOwner lockOwner ) throws ItemRecoveryServiceException
    {
        // need to lock transporter host
        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
        mapLoad.put( transporter.getId(), new LoadDetailsRequestHolder( CollectionUtils.map( TransporterHost.LOAD_TYPE.GENERIC_TASK, 1 ) ) );

        // This stop listener never reports stopped, so the load request is never cancelled through
        // it.
        StopListener transportLoadStopListener = new DefaultStopListener()
        {
            @Override
            public boolean isStopped()
            {
                return false;
            }
        };

        AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest( mapLoad, 11, transportLoadStopListener, new RequestDescription( Lang.get( "services.flr.transporter.load.title", backupObject.getName() ), backupObject.getId() ), false );
        AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad( loadRequest );

        if ( loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED )
        {
            throw new ItemRecoveryServiceException( Lang.get( "services.rts.diskmount.failure.transporter.load", transporter.getName() ) );
        }

        // The load request id is kept on the context and logged once the load is granted.
        context.setTransporterLoadRequestId( loadResponse.getRequestId() );

        alerter.l7info( "services.flr.transporter.load.satisfied", context.getTransporterLoadRequestId() );
    }
}
