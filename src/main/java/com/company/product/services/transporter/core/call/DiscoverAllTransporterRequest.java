/*
 * Asks to discover all transporters and adds four flags to the inherited async settings. The flags
 * turn on key use, acceptance of all certificates, discovery limited to intermediate statuses, and
 * key injection when none exists. Each flag defaults to false.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class DiscoverAllTransporterRequest extends AsyncSupportedRequest {


    @Setter
    @Getter
    private boolean useKeyForTransporter = false;

    @Setter
    @Getter
    private boolean acceptAllCertificateForTransporter = false;

    @Setter
    @Getter
    private boolean discoverOnlyInIntermediateStatuses = false;

    @Setter
    @Getter
    private boolean injectKeyIfNotExist = false;

    /**
     * Builds an asynchronous request with setSkipOnLockFail(true), leaving all four flags false.
     */
    public static DiscoverAllTransporterRequest buildAsyncIgnoreLocks() {
        return (DiscoverAllTransporterRequest) new DiscoverAllTransporterRequest().setAsync(true).setSkipOnLockFail(true);
    }

    /**
     * Same as buildAsyncIgnoreLocks, except that async is set to false.
     */
    public static DiscoverAllTransporterRequest buildSyncIgnoreLocks() {
        return (DiscoverAllTransporterRequest) new DiscoverAllTransporterRequest().setAsync(false).setSkipOnLockFail(true);
    }

}
