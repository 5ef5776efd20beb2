/*
 * Base class for tape device services, with shared locking, state and cartridge helpers built on
 * injected beans. Locking sends one request that holds a shared lock on the device's assigned
 * transporter host and a shared or exclusive lock on the device. Once every lock is granted, it
 * powers on the transporter. The state helpers map tenant state-change reasons to detach reasons
 * and back, mark a device attached, attach alerts and remove cartridges, each persisting through
 * the GenericResolver.
 */
package com.company.product.services.tape.device.core;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.EventError221;
import com.company.product.services.tape.core.event.EventError223;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract class that provides basic functionalities for device service .
 */
public abstract class AbstractTapeDeviceService {

    //SPRING INJECTED BEANS
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected BackupObjectService backupObjectService;
    @Autowired
    protected JobService jobService;
    @Autowired
    protected TapeCartridgeService tapeCartridgeService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    protected TransporterService transporterService;
    @Autowired
    protected LockService lockService;


    /**
     * Locks the tape device exclusively and its transporter shared
     *
     * @param tapeDevice device to lock
     */
    public LockContainer lockExclusiveDevice(TapeDevice tapeDevice, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws Throwable {
        // Only the device lock is exclusive here; the transporter lock stays shared in both
        // variants.
        return lockTapeDevice(tapeDevice, lockOwner, lockReason, true);
    }

    /**
     * Locks the tape device and its transporter shared
     *
     * @param tapeDevice device to lock
     */
    public LockContainer lockSharedDevice(TapeDevice tapeDevice, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) throws Throwable {
        return lockTapeDevice(tapeDevice, lockOwner, lockReason, false);
    }

    /**
     * Returns the container even when not every lock was granted, so callers must check
     * areAllGranted. On any error it unlocks the container and rethrows.
     */
    private LockContainer lockTapeDevice(TapeDevice tapeDevice, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason, boolean isExclusive) throws Throwable {
        LockContainer lockContainer = null;
        try {
        	
        	
        	// tapeDevice must not be null. The transporter is read before locking, and both
        	// requests go to lockService in one list.
        	TransporterHost th = tapeDevice.getAssignedTransporter();
        	
        	
            // build list of all locks (th, tapedevice)
            LockRequest lockThRequest = LockRequest.shared(th, lockOwner, true, 5, 6000, lockReason);
            LockRequest lockDeviceRequest = isExclusive ? LockRequest.exclusive(tapeDevice, lockOwner, true, lockReason) : LockRequest.shared(tapeDevice, lockOwner, true, lockReason);
            // The transporter request carries extra arguments that the device request lacks. The
            // second argument to lock is null.
            lockContainer = lockService.lock(CollectionUtils.arl(lockThRequest, lockDeviceRequest), null);
            // When a lock is missing, the transporter is not powered on, and the partly granted
            // container is returned unchanged.
            if (!lockContainer.areAllGranted()) {
                return lockContainer;
            }
            
            
            //power ON th
            handleAfterLock(th);
            
            return lockContainer;
            
        } catch (Throwable t) {
            alerter.error(t);
            // Releases the locks before rethrowing, so a failed power-on does not leave the caller
            // holding them.
            lockService.unlock(lockContainer);
            // The original error is wrapped in a new Throwable, so callers find it as the cause.
            throw new Throwable(t);
        }
        
    }

   
    
    
    /**
     * Reached only after every lock is granted. A TransporterServiceException from it ends up in
     * the unlock path of lockTapeDevice.
     */
    private void handleAfterLock(TransporterHost th) throws TransporterServiceException {
    	transporterService.powerOnTransporter(th);
	}

	/**
     *
     * @param stateChangeReason
     * @return
     */
    protected StateInfo.DETACH_REASON getDetachReason(MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason) {
        // Maps a tenant state-change reason to the detach reason stored on the device. canReattach
        // checks the reverse pairing, with EXPORT stored here as EXPORT_SYSTEM and IMPORT being
        // the reason that later accepts it.
        switch (stateChangeReason) {
            case EXPORT:
                return StateInfo.DETACH_REASON.EXPORT_SYSTEM;
            case SWITCH:
                return StateInfo.DETACH_REASON.SWITCH_DATABASE;
            case MANUAL:
                return StateInfo.DETACH_REASON.TENANT_DISABLE;
            case MAINTENANCE:
                return StateInfo.DETACH_REASON.ENTER_MAINTENANCE;
            default:
                // Any other reason, such as IMPORT, is recorded as AUTO, which canReattach never
                // accepts.
                return StateInfo.DETACH_REASON.AUTO;
        }
    }

    /**
     *
     * @param tapeDevice
     * @return
     */
    protected TapeDevice updateAttachedTapeDevice(TapeDevice tapeDevice) {
        // Resets the state to attached, OK, no status and progress 0, and the next lines clear the
        // alert and the change status, so a reattached device keeps no earlier failure state.
        tapeDevice.getStateInfo()
                .setAttached(true)
                .setState(Stateful.STATE.OK)
                .setStatus(StateInfo.STATUS.NONE)
                .setProgress(0);
        tapeDevice.getStateInfo().setAlert(null);
        tapeDevice.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
        tapeDevice.setUpdated(DatetimeUtils.getCurrentDatetime());
        // The instance returned by gr.save replaces the argument and is the one returned at the
        // end.
        tapeDevice = gr.save(tapeDevice);
        // Flushes the state info separately after the device save. Afterwards the item's alarms
        // are cleared and unread EventError223 and EventError221 alarms are dismissed.
        gr.saveAndFlush(tapeDevice.getStateInfo());

        //clear alarms for device
        this.alerter.clearAlarmsForItem(tapeDevice);
        //dismiss unread alert and alarms
        this.alerter.dismissAlarmsWithName(EventError223.class, EventError221.class);
        return tapeDevice;
    }

    /**
     * Attach alert to tape device
     *
     * @param device {@link TapeDevice}
     * @param alert {@link Alert}
     */
    public void attachAlert(TapeDevice device, Alert alert) {
        // Reattaches the device first, so its state info is read and changed in the current
        // session.
        device = gr.reattach(device);
        StateInfo stateInfo = device.getStateInfo();
        // An existing alert is updated in place rather than replaced, so only its title,
        // description and error code take the new values.
        if (stateInfo.getAlert() == null) {
            stateInfo.setAlert(alert);
        } else {
            stateInfo.getAlert()
                    .setTitle(alert.getTitle())
                    .setDescription(alert.getDescription())
                    .setErrorCode(alert.getErrorCode());
        }
        // Flushing writes the alert change through the state info at once.
        gr.saveAndFlush(stateInfo);
    }

    /**
     *
     * @param tapeDevice The tape device which we want to remove the cartridges from
     * @throws TapeLibraryServiceException
     */
    protected void removeCartridges(TapeDevice tapeDevice) throws TapeLibraryServiceException {
        try {
            tapeDevice = gr.reattach(tapeDevice);
            // The device's cartridge collection is set to null and saved before the cartridge rows
            // referring to this device are removed by attribute.
            tapeDevice.setCartridges(null);
            gr.save(tapeDevice);

            //go and find all cartridges of TL and remove them
            gr.removeByAttribute(TapeCartridge.class, null, "device", tapeDevice);
        } catch (Throwable t) {
            // Any failure during the save or the removal is wrapped in
            // TapeLibraryServiceException.
            throw new TapeLibraryServiceException(t);
        }
    }

    
     /**
     * 
     * @param tapeDevice
     * @param reason
     * @return boolean indicator for device to be reattached again
     */
    protected boolean canReattach(TapeDevice tapeDevice, MultitenancyConstants.STATE_CHANGE_REASON reason){
        StateInfo.DETACH_REASON detachReason = tapeDevice.getStateInfo().getDetachReason();
        // True only for a detached device whose stored reason pairs with the incoming one: MANUAL
        // with TENANT_DISABLE, IMPORT with EXPORT_SYSTEM, SWITCH with SWITCH_DATABASE, and
        // MAINTENANCE with ENTER_MAINTENANCE. For example, a device detached by EXPORT reattaches
        // on IMPORT but not on SWITCH, and an attached device always gives false.
        if(!tapeDevice.getStateInfo().getAttached() && 
                (
                (MultitenancyConstants.STATE_CHANGE_REASON.MANUAL.equals(reason) && StateInfo.DETACH_REASON.TENANT_DISABLE.equals(detachReason)) ||
                (MultitenancyConstants.STATE_CHANGE_REASON.IMPORT.equals(reason) && StateInfo.DETACH_REASON.EXPORT_SYSTEM.equals(detachReason)) ||
                (MultitenancyConstants.STATE_CHANGE_REASON.SWITCH.equals(reason) && StateInfo.DETACH_REASON.SWITCH_DATABASE.equals(detachReason)) ||
                (MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE.equals(reason) && StateInfo.DETACH_REASON.ENTER_MAINTENANCE.equals(detachReason))
                )){
            return true;
        }
        return false;
    }
}
