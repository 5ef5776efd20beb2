/*
 * Immutable description of one failed tape action. Only throwable, tapeDevice and action are not
 * marked @N; every other field may be null. The short constructor always leaves both containers
 * null.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;

/**
 * A failure of an action on a tape device, with what the action worked on: the job, the device
 * and its transporter, the containers a cartridge moved from and to, and the cartridge.
 */
@Getter
public class ErrorInfoRequest {

    /**
     * Which kind of action failed. Code that matches on constant names must use ClEAN exactly as
     * spelled here.
     */
    public enum ACTION {
        CREATE,
        EDIT,
        REFRESH,
        ATTACH,
        DETACH,
        SCAN,
        ERASE,
        INITIALIZE,
        EJECT,
        MOVE,
        ClEAN
    }

    private final Throwable throwable;
    private final Job job;
    private final TapeDevice tapeDevice;
    private final TransporterHost transporterHost;
    /**
     * The container the cartridge left; together with toContainer it describes a move, for example
     * from a library slot to a drive.
     */
    private final TapeCartridgeContainer fromContainer;
    private final TapeCartridgeContainer toContainer;
    private final TapeCartridge tapeCartridge;
    private final ACTION action;

    /**
     * Stores the arguments as given, without checks. Callers of the getters must therefore handle
     * null for the job, the transporter, both containers and the cartridge.
     */
    public ErrorInfoRequest(Throwable throwable, @N Job job, TapeDevice tapeDevice, @N TransporterHost transporterHost,
                            @N TapeCartridgeContainer fromContainer, @N TapeCartridgeContainer toContainer,
                            @N TapeCartridge tapeCartridge, ACTION action) {
        this.throwable = throwable;
        this.job = job;
        this.tapeDevice = tapeDevice;
        this.transporterHost = transporterHost;
        this.fromContainer = fromContainer;
        this.toContainer = toContainer;
        this.tapeCartridge = tapeCartridge;
        this.action = action;
    }

    /**
     * An action of a standalone drive, which moves no cartridge between containers.
     */
    public ErrorInfoRequest(Throwable throwable, @N Job job, TapeDevice tapeDevice, @N TransporterHost transporterHost,
                            @N TapeCartridge tapeCartridge, ACTION action) {
        // Delegates with null from and to containers. For example, a failed eject on a standalone
        // drive yields null from both getFromContainer() and getToContainer().
        this(throwable, job, tapeDevice, transporterHost, null, null, tapeCartridge, action);
    }
}
