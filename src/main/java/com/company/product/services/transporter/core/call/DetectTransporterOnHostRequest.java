/*
 * The host, key and proxy transporter are final and set by the generated three-argument
 * constructor. Only quickDetection, which defaults to false, has a setter.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public class DetectTransporterOnHostRequest {

    private final String host;
    private final String key;
    private final TransporterHost proxyTransporter;

    @Setter
    private boolean quickDetection = false;
}
