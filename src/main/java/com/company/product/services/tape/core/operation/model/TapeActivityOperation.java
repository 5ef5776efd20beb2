/*
 * A tape cartridge action that adds, to the base operation's uuid, name and optional progress
 * listener, the cartridge it works on and which of the four kinds it is; both are set once in the
 * constructor and never change.
 */
package com.company.product.services.tape.core.operation.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.operation.model.Operation;

/**
 * A running action on a cartridge (scan, erase, move, clean), registered under the cartridge's
 * vid so a second action on the same cartridge is refused. Its uuid ties the action's events
 * together.
 */
public class TapeActivityOperation extends Operation {

    public enum TYPE {
        SCAN,
        ERASE,
        MOVE,
        CLEAN
    }

    private final TapeCartridge tapeCartridge;
    private final TYPE type;

    public TapeActivityOperation(String uuid, String name, TapeCartridge tapeCartridge, TYPE type, @N ProgressListener progressListener) {
        super(uuid, name, progressListener);
        this.tapeCartridge = tapeCartridge;
        this.type = type;
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public TYPE getType() {
        return type;
    }

    /**
     * Records a detail of the action, such as where a cartridge moves from and to.
     */
    public TapeActivityOperation addProperty(String key, @N Object value) {
        // Stored through the base operation's setProperty; returning this lets several details be
        // chained onto one expression, and the value may be null.
        setProperty(key, value);
        return this;
    }
}
