/*
 * Carries out the library side of a tape job: refreshing the library, erasing and initializing the
 * job's cartridge, moving it between slots and drives, describing where the plugin writes,
 * reporting read and write activity, and updating free space. Most steps first reload the
 * cartridge and work on that copy. Moves go through load and unload requests on
 * TapeLibraryService, while erase and init run their operations directly with locking skipped.
 * Every request is sent with async false. Failures leave as TapeServiceException, either rethrown
 * as they are or wrapped around the original Throwable.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.integration.AbstractTapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.InitTapeCartridgeOperation;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The tape job's work with a library: the job's cartridge is loaded from its slot into the drive
 * the job holds, and goes back to a slot when the job is done with it.
 */
@Service
public class TapeLibraryJobServiceIntegration extends AbstractTapeDeviceJobServiceIntegration {

    @Autowired
    private TapeLibraryService tapeLibraryService;

    @Autowired
    private TapeLibraryPluginService tapeLibraryPluginService;

    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;

    @Autowired
    private InitTapeCartridgeOperation initTapeCartridgeOperation;

    /**
     * Before a run, and when the job needs a new tape, the library gets the same SIMPLE discovery.
     */
    @Override
    public void refreshDeviceBeforeJobRun(Job job, TapeDevice device) throws TapeServiceException {
        refresh(job, device);
    }

    @Override
    public void refreshDeviceForNewTape(Job job, TapeDevice device) throws TapeServiceException {
        refresh(job, device);
    }

    /**
     * The device must be a TapeLibrary; any other type fails the cast, and that error is wrapped
     * like every other.
     */
    private void refresh(Job job, TapeDevice device) throws TapeServiceException {
        try {
            DiscoverTapeLibraryRequest request = new DiscoverTapeLibraryRequest()
                    .setTapeLibrary((TapeLibrary) device)
                    .setJob(job)
                    .setType(DiscoverTapeLibraryRequest.TYPE.SIMPLE);
            // The facade's refreshes are async and USER-initiated; this one is not async, is
            // SYSTEM-initiated and carries the job.
            request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            tapeLibraryService.discover(request);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public void eraseCartridge(Job job, TapeCartridge cartridge) throws TapeServiceException {
        try {
            // Jobs always use a QUICK erase, whatever type a user might pick through the facade.
            EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest().setEraseType(AbstractTapeDeviceRequest.ERASE_TYPE.QUICK);
            // Locking is skipped, and the operation is run directly rather than through
            // TapeLibraryService.
            request.setTapeCartridge(cartridge).setJob(job).setSkipLocking(true);
            request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            eraseTapeCartridgeOperation.run(request);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public TapeCartridge initCartridge(Job job, TapeCartridge cartridge, @N String previousCartridgeUuid) throws TapeServiceException {
        try {
            // previousCartridgeUuid may be null (@N) and goes into the request as given.
            InitTapeCartridgeRequest request = new InitTapeCartridgeRequest().setPreviousCartridgeUuid(previousCartridgeUuid);
            request.setTapeCartridge(cartridge).setJob(job).setSkipLocking(true);
            request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
            initTapeCartridgeOperation.run(request);
            // Returns a reloaded copy, so the caller gets a fresh cartridge rather than the
            // instance it passed in.
            return reload(cartridge);
        } catch (TapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * A cartridge sitting in another drive is first put back in a slot.
     */
    @Override
    public void loadCartridge(Job job, TapeCartridge cartridge, Drive drive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason)
            throws TapeServiceException {
        try {
            // Works on the reloaded copy; after an unload, the cartridge is reloaded again before
            // the load request is built.
            TapeCartridge local = reload(cartridge);
            TapeLibraryDrive toDrive = (TapeLibraryDrive) drive;
            // null when no drive holds the cartridge.
            TapeLibraryDrive currentDrive = tapeLibraryService.getDriveByInsertedCartridge(local);
            // Logged before any check, so even a call that turns out to need no move leaves this
            // alert; the source index is null when no drive holds the cartridge.
            alerter.l7info(Options.prefixedBy(toDrive, local), "services.tape.job.load.cartridge", lockOwner, lockReason,
                    currentDrive == null ? null : currentDrive.getIndex(), toDrive.getIndex());
            if (currentDrive != null) {
                // The cartridge is already in the target drive, so nothing is loaded.
                // Objects.equals also copes with a null id on either side.
                if (Objects.equals(currentDrive.getId(), toDrive.getId())) {
                    return;
                }
                unload(job, local);
                local = reload(local);
            }
            // The load names the target drive by index, not by id, with ACTION.MOVE. For example,
            // a cartridge in drive 1 bound for drive 2 is first unloaded, then loaded into index
            // 2.
            LoadTapeCartridgeRequest request = LoadTapeCartridgeRequest.createRequestForOperation(local, toDrive.getIndex(), ErrorInfoRequest.ACTION.MOVE);
            request.setJob(job);
            // No initiator is set here, unlike in refresh, erase and init.
            request.setAsync(false);
            tapeLibraryService.load(request);
        } catch (TapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Builds the location the plugin uses for the job's cartridge from the library, the drive
     * holding the cartridge and the cartridge itself.
     */
    @Override
    public PluginBackupDataStorage getPluginBackupDataStorage(TapeCartridge cartridge) throws TapeServiceException {
        try {
            TapeCartridge local = reload(cartridge);
            // If no library has the cartridge assigned, library is null and the next line throws;
            // the catch-all turns that into a TapeServiceException.
            TapeLibrary library = tapeLibraryService.getByAssignedCartridge(local);
            TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(local);
            PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(library.getUuid(), library.getPath(),
                    tapeLibraryService.getDrivePathsForPluginService(library));
            // The drive identifier is null when the cartridge is in no drive. The block size is
            // the cartridge's own when set, otherwise the library's: a cartridge with none, on a
            // library set to 262144, yields 262144.
            return new PluginTapeLibraryBackupLocation(
                    libraryIdentifier,
                    drive == null ? null : tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive),
                    tapeCartridgeService.getPluginTapeCartridgeIdentifier(local),
                    DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, library.getTapeCompression()),
                    local.getBlockSize() != null ? local.getBlockSize() : library.getBlockSize(),
                    PluginDtoHelperService.toPluginType(library.getAssignedTransporter()));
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
            // A null type makes the switch throw NullPointerException, which the catch below
            // wraps.
            switch (type) {
                case STARTED:
                    alerter.eventInfo(EventConstants.SOURCE.TAPE, read
                            ? new TapeLibraryReadCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser)
                            : new TapeLibraryWriteCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser));
                    break;
                case OK:
                    alerter.eventInfo(EventConstants.SOURCE.TAPE, read
                            ? new TapeLibraryReadCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser)
                            : new TapeLibraryWriteCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser));
                    break;
                // Every type other than STARTED and OK is reported as a failure: an error event
                // whose reason comes from getFailedReason, using the given reason and latest
                // event.
                default:
                    String failedReason = getFailedReason(reason, latestEvent);
                    alerter.eventError(EventConstants.SOURCE.TAPE, read
                            ? new TapeLibraryReadCartridgeFailedEvent(cartridge, operationUuid, failedReason, initiator, initiatorUser)
                            : new TapeLibraryWriteCartridgeFailedEvent(cartridge, operationUuid, failedReason, initiator, initiatorUser));
                    break;
            }
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Puts the cartridge from its drive back in a slot.
     */
    @Override
    public void ejectCartridge(Job job, TapeCartridge cartridge) throws TapeServiceException {
        try {
            TapeCartridge local = reload(cartridge);
            // When no drive holds the reloaded cartridge, the method does nothing.
            if (tapeLibraryService.getDriveByInsertedCartridge(local) != null) {
                unload(job, local);
            }
        } catch (TapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    @Override
    public void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) throws TapeServiceException {
        // After a run, the cartridge is put back exactly as an eject does; there is no other
        // post-run move.
        ejectCartridge(job, cartridge);
    }

    @Override
    public void updateTapeFreeSpace(TapeCartridgeContainer container, TapeCartridge cartridge) throws TapeServiceException {
        try {
            TapeCartridge local = reload(cartridge);
            TapeLibrary library = tapeLibraryService.getByAssignedCartridge(local);
            // A container that is already a library drive is used as it is; otherwise the drive is
            // found from the cartridge.
            TapeLibraryDrive drive = container instanceof TapeLibraryDrive ? (TapeLibraryDrive) container
                    : tapeLibraryService.getDriveByInsertedCartridge(local);
            if (drive == null) {
                // Thrown as a TapeServiceException, so the first catch passes it through
                // unchanged.
                throw new TapeServiceException("the tape cartridge is not in a drive of the library");
            }
            // The plugin service is picked by the library's id, and the last argument to
            // getDriveInfo is null.
            GetDriveInfoResponse response = tapeLibraryService.getDriveInfo(
                    tapeLibraryPluginService.getPluginTapeLibraryService(library.getId()), library, drive, null);
            // A null response is passed on as null cartridge info rather than treated as an error.
            storeFreeSpace(local, response == null ? null : response.getCartridge());
        } catch (TapeServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Builds an unload with no target given (null) and ACTION.MOVE. It declares Exception, so each
     * caller's catch-all turns failures into TapeServiceException.
     */
    private void unload(Job job, TapeCartridge cartridge) throws Exception {
        UnloadTapeCartridgeRequest request = UnloadTapeCartridgeRequest.createRequestForOperation(cartridge, null, ErrorInfoRequest.ACTION.MOVE);
        request.setJob(job);
        request.setAsync(false);
        tapeLibraryService.unload(request);
    }
}
