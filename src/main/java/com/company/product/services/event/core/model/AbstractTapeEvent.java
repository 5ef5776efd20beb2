/*
 * Shared base for tape events. Its constructors fill in the device name, a localized kind label,
 * and the lParam/rParam pair from the drive, device or cartridge passed in. The pair is the item's
 * id and the type uuid that InventoryTypeService reports for it. Only the device constructors that
 * receive a job set job info. Only the cartridge-operation constructor fills in the cartridge,
 * operation uuid and initiator fields, which stay null otherwise.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

/**
 * Base of the events about a tape device: they are tied to the device (or the cartridge when one
 * is given), and carry the device's name and kind for their text.
 */
public abstract class AbstractTapeEvent extends AbstractJobEvent implements ParameterAware {

    /**
     * Holds the cartridge's name under the cartridge-operation constructor. Under the other
     * constructors it holds the device or drive name, even when lParam points at a cartridge.
     */
    protected String deviceName;
    protected String deviceType;
    protected Long lParam;
    protected Long rParam;
    /**
     * Set by the events of an operation on a cartridge (scan, erase, read, write): the cartridge,
     * the operation's uuid that ties its started event to its end, and who started it.
     */
    protected TapeCartridge tapeCartridge;
    protected String operationUuid;
    protected AbstractRequest.INITIATOR initiator;
    protected AccountInfo initiatorUser;

    /**
     * Drive events carry no job info and leave the cartridge-operation fields null.
     */
    protected AbstractTapeEvent(TapeDrive tapeDrive) {
        this.deviceName = tapeDrive.getName();
        this.deviceType = Lang.get("common.tape.drive");
        this.lParam = tapeDrive.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(tapeDrive).getTypeUuid();
    }

    protected AbstractTapeEvent(TapeDevice tapeDevice) {
        // Delegates with no job and no cartridge, so the event is tied to the device itself.
        this(null, tapeDevice, null);
    }

    protected AbstractTapeEvent(@N Job job, TapeDevice tapeDevice) {
        this(job, tapeDevice, null);
    }

    protected AbstractTapeEvent(@N Job job, TapeDevice tapeDevice, @N TapeCartridge cartridge) {
        // The job is optional; without one, jobInfo stays null, not EMPTY.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        this.deviceName = tapeDevice.getName();
        // A device of type TAPE_LIBRARY gets the library label; every other type gets the
        // standalone-drive label.
        this.deviceType = Lang.get(tapeDevice.getType() == TapeDevice.TYPE.TAPE_LIBRARY ? "common.tape.library" : "common.tape.standalone.drive");
        // When a cartridge is given, the event is tied to the cartridge, while deviceName and
        // deviceType still describe the device.
        Object item = cartridge != null ? cartridge : tapeDevice;
        this.lParam = cartridge != null ? cartridge.getId() : tapeDevice.getId();
        // Taking the uuid from the same object as the id keeps lParam and rParam describing one
        // item.
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(item).getTypeUuid();
    }

    /**
     * An event of an operation on the cartridge, tied to the cartridge.
     */
    protected AbstractTapeEvent(TapeCartridge cartridge, String operationUuid, AbstractRequest.INITIATOR initiator,
                                @N AccountInfo initiatorUser) {
        // No job info is set on this path. The cartridge must be non-null because its name and id
        // are read below; only initiatorUser may be null.
        this.tapeCartridge = cartridge;
        this.operationUuid = operationUuid;
        this.initiator = initiator;
        this.initiatorUser = initiatorUser;
        this.deviceName = cartridge.getName();
        this.deviceType = Lang.get("common.tape.cartridge");
        this.lParam = cartridge.getId();
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(cartridge).getTypeUuid();
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public AbstractRequest.INITIATOR getInitiator() {
        return initiator;
    }

    public AccountInfo getInitiatorUser() {
        return initiatorUser;
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
