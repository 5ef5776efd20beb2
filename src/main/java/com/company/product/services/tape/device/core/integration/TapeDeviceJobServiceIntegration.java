package com.company.product.services.tape.device.core.integration;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

/**
 * What a tape job does with the device of one type: a library moves cartridges between slots and
 * drives, a standalone drive holds the one cartridge put in by hand. The job holds the locks on
 * the device, drive and cartridge while it calls these.
 */
public interface TapeDeviceJobServiceIntegration {

    /**
     * Reads the device again before the job uses it.
     */
    void refreshDeviceBeforeJobRun(Job job, TapeDevice device) throws TapeServiceException;

    /**
     * Reads the device again while the job waits for a cartridge to be put in.
     */
    void refreshDeviceForNewTape(Job job, TapeDevice device) throws TapeServiceException;

    /**
     * Marks the cartridge in the drive as free, so the job writes it from the start.
     */
    void eraseCartridge(Job job, TapeCartridge cartridge) throws TapeServiceException;

    /**
     * Writes a new identity on the empty cartridge in the drive, chained to the previous cartridge
     * of the backup when there is one.
     *
     * @return the cartridge as stored after the initialization
     */
    TapeCartridge initCartridge(Job job, TapeCartridge cartridge, @N String previousCartridgeUuid) throws TapeServiceException;

    /**
     * Puts the cartridge in the drive, unless it is there already.
     */
    void loadCartridge(Job job, TapeCartridge cartridge, Drive drive, LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason)
            throws TapeServiceException;

    /**
     * Where the plugin reads or writes the cartridge: the drive holding it and its transporter.
     */
    PluginBackupDataStorage getPluginBackupDataStorage(TapeCartridge cartridge) throws TapeServiceException;

    /**
     * Raises the activity event of the job reading or writing the cartridge. A failure takes the
     * reason given, else the description of the latest alarm.
     */
    void generateActivity(TapeCartridge cartridge, String operationUuid, AbstractTapeJobEvent.ACTION action, AbstractTapeJobEvent.TYPE type,
                          @N String reason, @N Event latestEvent, AbstractRequest.INITIATOR initiator, @N AccountInfo initiatorUser)
            throws TapeServiceException;

    /**
     * Takes the cartridge out of the drive.
     */
    void ejectCartridge(Job job, TapeCartridge cartridge) throws TapeServiceException;

    /**
     * Puts the cartridge where it belongs once the job is done with it.
     */
    void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) throws TapeServiceException;

    /**
     * Reads the capacity and free space of the cartridge in the drive and stores them.
     */
    void updateTapeFreeSpace(TapeCartridgeContainer container, TapeCartridge cartridge) throws TapeServiceException;
}
