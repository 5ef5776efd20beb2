/*
 * Request to stop the self backup, holding only the wait time. Lombok generates a getter and a
 * setter that returns the request for chaining.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stops the running self backup. With secondsToWait above zero the stop waits that long for the
 * backup to end and fails if it is still running; otherwise it only asks it to stop.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StopBackupSystemRequest extends AsyncSupportedRequest {

    /**
     * An int that defaults to 0, so a request built without setting it never waits.
     */
    private int secondsToWait;
}
