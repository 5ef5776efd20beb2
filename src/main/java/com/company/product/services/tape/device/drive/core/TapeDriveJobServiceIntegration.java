/*
 * Carries out the tape job's steps on a standalone drive by building synchronous, system-initiated
 * requests and handing them to the drive service or to the erase, init and eject operations. Since
 * the job already holds the locks, each cartridge request sets skip-locking. Loading only checks
 * that the drive's inserted cartridge is the wanted one, moving after the job does nothing, and
 * activities become the drive-specific read or write started, succeeded or failed events. Failures
 * reach the job as TapeServiceException.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.integration.AbstractTapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.EjectTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.drive.core.operation.EjectTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.drive.core.operation.InitTapeCartridgeOperation;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The tape job's work with a standalone drive: its one cartridge is put in and taken out by hand,
 * so the job only checks that the drive holds the cartridge it wants, and leaves it there.
 */
@Service
public class TapeDriveJobServiceIntegration extends AbstractTapeDeviceJobServiceIntegration {

    /**
     * Rediscovers the drive, finds the drive holding a cartridge and reads drive info.
     */
    @Autowired
    private TapeDriveService tapeDriveService;

    /**
     * Gives the plugin-side service of a drive by id, used here only for the free space read.
     */
    @Autowired
    private TapeDrivePluginService tapeDrivePluginService;

    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;

    @Autowired
    private InitTapeCartridgeOperation initTapeCartridgeOperation;

    @Autowired
    private EjectTapeCartridgeOperation ejectTapeCartridgeOperation;

    @Override
    public void refreshDeviceBeforeJobRun(Job job, TapeDevice device) throws TapeServiceException {
        refresh(job, device);
    }

    /**
     * Reads the drive again so that a cartridge put in while the job waits is found.
     */
    @Override
    public void refreshDeviceForNewTape(Job job, TapeDevice device) throws TapeServiceException {
        refresh(job, device);
    }

    /**
     * Both refresh entry points end here, in a discovery of the drive tied to the job; a device
     * that is not a TapeDrive fails the cast and the ClassCastException comes back wrapped.
     */
    private void refresh(Job job, TapeDevice device) throws TapeServiceException {
        try {
            DiscoverTapeDriveRequest request = new DiscoverTapeDriveRequest().setTapeDrive((TapeDrive) device).setJob(job);
            // Not async, so the drive service runs the discovery in this thread and its failure
            // propagates to the job instead of being reported to the request.
            request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            tapeDriveService.discover(request);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public void eraseCartridge(Job job, TapeCartridge cartridge) throws TapeServiceException {
        try {
            // Always a quick erase here; the erase type is not taken from the job.
            EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest().setEraseType(AbstractTapeDeviceRequest.ERASE_TYPE.QUICK);
            // Skip-locking because, per the integration contract, the job already holds the
            // device, drive and cartridge locks while it calls this.
            request.setTapeCartridge(cartridge).setJob(job).setSkipLocking(true);
            request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            // Any failure, a TapeServiceException included, is wrapped in a new
            // TapeServiceException.
            eraseTapeCartridgeOperation.run(request);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public TapeCartridge initCartridge(Job job, TapeCartridge cartridge, @N String previousCartridgeUuid) throws TapeServiceException {
        try {
            // previousCartridgeUuid may be null when the backup has no earlier cartridge; it is
            // passed through unchanged.
            InitTapeCartridgeRequest request = new InitTapeCartridgeRequest().setPreviousCartridgeUuid(previousCartridgeUuid);
            request.setTapeCartridge(cartridge).setJob(job).setSkipLocking(true);
            request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            initTapeCartridgeOperation.run(request);
            // Reloaded from storage so the caller gets the cartridge as the init operation stored
            // it, not the object passed in.
            return reload(cartridge);
        } catch (TapeServiceException e) {
            // Kept unwrapped so the reload's "no longer exists" message reaches the job directly.
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Nothing moves in a standalone drive: the drive must already hold the cartridge.
     */
    @Override
    public void loadCartridge(Job job, TapeCartridge cartridge, Drive drive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason)
            throws TapeServiceException {
        try {
            // Nothing is moved: the drive's inserted cartridge is read and compared by id.
            // Example: the drive holds cartridge 7 while the job wants 9, or holds none, and the
            // job gets a translated error naming the drive and the wanted cartridge.
            TapeCartridge inserted = tapeCartridgeService.getInsertedCartridgeInDrive((TapeDrive) drive);
            if (inserted == null || !Objects.equals(inserted.getId(), cartridge.getId())) {
                throw new TapeServiceException(Lang.get("services.tape.drive.cartridge.not.inserted",
                        ((TapeDrive) drive).getName(), cartridge.getName()));
            }
            // lockOwner and lockReason are only logged here; no lock is taken.
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.job.cartridge.in.drive", lockOwner, lockReason);
        } catch (TapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public PluginBackupDataStorage getPluginBackupDataStorage(TapeCartridge cartridge) throws TapeServiceException {
        try {
            // Reloaded so the drive assignment and block size are the stored ones; a cartridge
            // whose device is not a standalone drive gets null from the lookup, and the failure
            // that follows comes back wrapped.
            TapeCartridge local = reload(cartridge);
            TapeDrive drive = tapeDriveService.getByAssignedCartridge(local);
            // Block size comes from the cartridge when it has one, else from the drive: a
            // cartridge set to 65536 uses 65536 whatever the drive says, one with none takes the
            // drive's. Compression is the drive's setting converted to the plugin enum.
            return new PluginTapeStandaloneDriveBackupLocation(
                    new PluginTapeDriveIdentifier(drive.getUuid(), drive.getPath()),
                    tapeCartridgeService.getPluginTapeCartridgeIdentifier(local),
                    DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, drive.getTapeCompression()),
                    local.getBlockSize() != null ? local.getBlockSize() : drive.getBlockSize(),
                    PluginDtoHelperService.toPluginType(drive.getAssignedTransporter()));
        } catch (TapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public void generateActivity(TapeCartridge cartridge, String operationUuid, AbstractTapeJobEvent.ACTION action, AbstractTapeJobEvent.TYPE type,
                                 @N String reason, @N Event latestEvent, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser)
            throws TapeServiceException {
        try {
            // Any action other than READ is treated as a write.
            boolean read = action == AbstractTapeJobEvent.ACTION.READ;
            switch (type) {
                case STARTED:
                    alerter.eventInfo(EventConstants.SOURCE.TAPE, read
                            ? new TapeDriveReadCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser)
                            : new TapeDriveWriteCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser));
                    break;
                case OK:
                    alerter.eventInfo(EventConstants.SOURCE.TAPE, read
                            ? new TapeDriveReadCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser)
                            : new TapeDriveWriteCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser));
                    break;
                default:
                    // Every type other than STARTED and OK counts as a failure; its reason is the
                    // given one, else the latest event's description, and may end up null.
                    String failedReason = getFailedReason(reason, latestEvent);
                    // Failures are raised as error events, starts and successes as info events.
                    alerter.eventError(EventConstants.SOURCE.TAPE, read
                            ? new TapeDriveReadCartridgeFailedEvent(cartridge, operationUuid, failedReason, initiator, initiatorUser)
                            : new TapeDriveWriteCartridgeFailedEvent(cartridge, operationUuid, failedReason, initiator, initiatorUser));
                    break;
            }
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public void ejectCartridge(Job job, TapeCartridge cartridge) throws TapeServiceException {
        try {
            EjectTapeCartridgeRequest request = new EjectTapeCartridgeRequest();
            // Like erase: synchronous, system-initiated, without taking locks, and every failure
            // wrapped anew.
            request.setTapeCartridge(cartridge).setJob(job).setSkipLocking(true);
            request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            ejectTapeCartridgeOperation.run(request);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * The cartridge stays in the standalone drive.
     */
    @Override
    public void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) {
    }

    @Override
    public void updateTapeFreeSpace(TapeCartridgeContainer container, TapeCartridge cartridge) throws TapeServiceException {
        try {
            // The container is used directly when it is the drive; otherwise the drive is found
            // from the reloaded cartridge's assignment, which is null when that device is not a
            // standalone drive.
            TapeDrive drive = container instanceof TapeDrive ? (TapeDrive) container : tapeDriveService.getByAssignedCartridge(reload(cartridge));
            // The drive is read through the plugin service for its id; a drive asking for cleaning
            // fails here with the exception getDriveInfo raises for that case.
            GetDriveInfoResponse response = tapeDriveService.getDriveInfo(tapeDrivePluginService.getPluginTapeDriveService(drive.getId()), drive);
            // A null response is passed on as null, so storeFreeSpace logs the free space as
            // unknown and stores nothing.
            storeFreeSpace(cartridge, response == null ? null : response.getCartridge());
        } catch (TapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }
}
