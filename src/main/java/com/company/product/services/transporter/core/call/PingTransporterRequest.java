/*
 * Holds the options for an asynchronous ping of a transporter host, optionally through a proxy
 * host, with a retry count and a timeout.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class PingTransporterRequest extends AsyncSupportedRequest {

    private TransporterHost transporterHost;
    private boolean useKeyForTransporter = false;
    private boolean checkState = false;
    private boolean allowAnyCertificate = false;
    private TransporterHost proxyTransporterHost;
    /**
     * Unless changed, a ping makes one attempt and waits 60000 ms, which is one minute.
     */
    private int retries = 1;
    private int timeoutInMilliseconds = 60000;

}
