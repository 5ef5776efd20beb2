/*
 * Gives cartridge-moving operations one path: a subclass wraps its plugin call in a MoveCall and
 * passes it with the library, the two endpoints and the cartridge to move. move checks the
 * request's stop listener once, logs the start through the inherited alerter, runs the call, then
 * logs the end with the whole seconds it took and the response as text. Only move and the two stop
 * helpers are shared; the stop helpers need no listener at all.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.device.library.core.call.AbstractMoveTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Base of the actions that move a cartridge with a library's changer: a move is refused once its
 * request was stopped, and is logged from its start to its end.
 */
public abstract class AbstractMoveTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    /**
     * The plugin call that moves the cartridge.
     */
    @FunctionalInterface
    protected interface MoveCall {
        /**
         * Any exception it throws leaves move unlogged past the start line and goes to move's
         * caller.
         */
        Object call() throws Exception;
    }

    protected boolean isStopped(@N StopListener stopListener) {
        // A null listener means the request cannot be stopped.
        return stopListener != null && stopListener.isStopped();
    }

    protected String getStoppedReason(@N StopListener stopListener) {
        // A ProgressListener supplies its own first recorded reason; any other listener gets the
        // generic localized reason only while stopped, and null when not stopped or absent.
        if (stopListener instanceof ProgressListener) {
            return ((ProgressListener) stopListener).getFirstStoppedReason();
        }
        return isStopped(stopListener) ? Lang.get("services.tape.operation.stopped.reason") : null;
    }

    /**
     * Runs the plugin call of the move; a stopped request moves nothing.
     */
    protected Object move(String moveName, TapeLibrary library, @N TapeLibraryCartridgeContainer from, @N TapeLibraryCartridgeContainer to,
                          TapeCartridge cartridge, AbstractMoveTapeCartridgeRequest request, MoveCall call) throws Exception {
        // The stop is checked only here, before the call; a stop that arrives while the plugin
        // call runs is not seen by this method.
        if (isStopped(request.getStopListener())) {
            throw new StoppedTapeOperationException(Lang.get("services.tape.cartridge.move.stopped", moveName, getStoppedReason(request.getStopListener())));
        }
        DateTime started = DatetimeUtils.getCurrentDatetime();
        // from and to may be null and are passed as they are into the log prefix.
        alerter.l7info(Options.prefixedBy(library, from, to, cartridge), "services.tape.cartridge.move.starts", moveName);
        // If the call throws, no finished line is logged and the exception reaches move's caller.
        Object response = call.call();
        alerter.l7info(Options.prefixedBy(library, from, to, cartridge), "services.tape.cartridge.move.finished", moveName,
                Seconds.secondsBetween(started, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(response));
        return response;
    }
}
