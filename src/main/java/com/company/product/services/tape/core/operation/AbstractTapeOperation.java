/*
 * Base for tape operations, giving each subclass the injected services plus two pieces of failure
 * logic. checkStoppedActivity turns a stop request on the running operation into
 * StoppedTapeOperationException. After a failure, getGeneralState picks the state left on the
 * cartridge. It uses isFailedByWriteProtected and reads the TapeException reason from the
 * throwable itself or from its root cause.
 */
package com.company.product.services.tape.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.cartridge.core.TapeCartridgeDiscoverService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What every operation on tape devices and cartridges uses: the tape log, the database, the
 * cartridge services, the running operations and the locks.
 */
public abstract class AbstractTapeOperation {

    /**
     * Only the alerter is picked by qualifier name; the other services are injected by type.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    protected TapeService tapeService;
    @Autowired
    protected TapeCartridgeService tapeCartridgeService;
    @Autowired
    protected TapeCartridgeDiscoverService tapeCartridgeDiscoverService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected LockService lockService;

    /**
     * Ends the action when it was asked to stop.
     */
    protected void checkStoppedActivity(@N TapeActivityOperation operation) throws StoppedTapeOperationException {
        // A null operation cannot be stopped, so the method returns without throwing.
        if (operation != null && operation.isStopped()) {
            throw new StoppedTapeOperationException(Lang.get("services.tape.operation.stopped", operation.getName()));
        }
    }

    /**
     * Whether the device refused to write because the cartridge is write protected.
     */
    protected boolean isFailedByWriteProtected(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        // The throwable itself is checked before its root cause. A TapeException that wraps
        // another TapeException therefore uses the outer reason. The root cause counts only when
        // the outer throwable is not a TapeException.
        TapeException tapeException = t instanceof TapeException ? (TapeException) t : rootCause instanceof TapeException ? (TapeException) rootCause : null;
        // Any other reason, a null reason, or no TapeException found gives false.
        return tapeException != null && tapeException.getReason() == TapeConstants.REASON.ACCESS_DENIED;
    }

    /**
     * The state a cartridge is left in after a failed action: a write protected cartridge or a
     * busy device only warn, an unreachable device makes it inaccessible, anything else is an
     * error. A failure without an alarm only warns.
     */
    protected TapeCartridge.TAPE_CARTRIDGE_STATE_INFO getGeneralState(Throwable t, @N BasicEvent alarm) {
        // Checked first, so a write-protected failure only warns even when an alarm comes with it.
        // A missing alarm warns whatever the reason.
        if (alarm == null || isFailedByWriteProtected(t)) {
            return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING;
        }
        Throwable rootCause = Utils.getRootCause(t);
        // Same lookup as in isFailedByWriteProtected: the outer TapeException first, then the root
        // cause.
        TapeException tapeException = t instanceof TapeException ? (TapeException) t : rootCause instanceof TapeException ? (TapeException) rootCause : null;
        // A null reason is skipped, because switching on a null enum would throw
        // NullPointerException.
        if (tapeException != null && tapeException.getReason() != null) {
            switch (tapeException.getReason()) {
                // Example: with an alarm present and a root cause reason of
                // TRANSPORTER_UNAVAILABLE, the result is INACCESSIBLE.
                case TRANSPORTER_UNAVAILABLE:
                case TAPE_DEVICE_NOT_OPENED:
                    return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.INACCESSIBLE;
                // A busy drive or media device only warns, even though an alarm was raised.
                case TAPE_DRIVE_BUSY:
                case TAPE_MEDIA_DEVICE_BUSY:
                    return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING;
                default:
                    break;
            }
        }
        // Reached for a throwable with no TapeException, for a null reason, and for every reason
        // not listed above. For example, an alarm paired with a plain runtime exception gives
        // ERROR.
        return TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR;
    }
}
