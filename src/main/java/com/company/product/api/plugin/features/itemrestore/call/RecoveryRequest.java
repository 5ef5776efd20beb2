/*
 * Passes a caller's stop of a recovery on to whatever can act on it, storing the flag first and
 * then running the callback.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stands for an item recovery running in a session. Stopping it runs the stop callback, which
 * passes the stop on to the session's own recovery request.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RecoveryRequest extends Request {

    private Runnable stopCallback;

    @Override
    public void setStop(boolean stop) {
        super.setStop(stop);
        // Runs only for a true stop with a callback set, so clearing the flag never calls it,
        // while each repeated setStop(true) runs it again.
        if (stop && stopCallback != null) {
            stopCallback.run();
        }
    }
}
