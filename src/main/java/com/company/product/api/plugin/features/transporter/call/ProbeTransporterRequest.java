/*
 * Holds the settings of one transporter probe, created through builder().
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Probes a transporter: connects to it, reads its certificate and asks for its identity and
 * capabilities. A failed attempt is repeated up to the number of retries, waiting the retry
 * interval between attempts.
 */
@Getter
@Builder
@ToString
public class ProbeTransporterRequest {

    /**
     * A quicker profile to pass to the builder: 5 s timeouts and a 1 s interval instead of the
     * defaults of 60 s and 5 s, with the same single retry.
     */
    public static final int RETRY_FOR_QUICK_DETECTION = 1;
    public static final int TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION = 5000;
    public static final int WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION = 5000;
    public static final int RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION = 1000;

    /**
     * The only field without a default; the builder leaves it null unless transporter(...) is
     * called.
     */
    private final TransporterHostInfo transporter;
    @Builder.Default
    private final int retries = 1;
    @Builder.Default
    private final int timeoutInMilliseconds = 60000;
    @Builder.Default
    private final int writeTimeoutInMilliseconds = 60000;
    @Builder.Default
    private final int retryIntervalInMilliseconds = 5000;
}
