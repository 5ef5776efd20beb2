/*
 * Pairs a transporter host with an expected X.509 certificate for a ping. The generated
 * constructor takes only the two final fields; the proxy host is optional and set afterwards.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@RequiredArgsConstructor
@Accessors(chain = true)
public class PingTransporterWithKeyRequest {

    private final TransporterHost transporterHost;
    private final X509Certificate certificate;
    private TransporterHost proxyTransporterHost;
}
