/*
 * An immutable request value: Lombok builds the constructor in field order (transporter,
 * proxyTransporter, hosts) and a getter for each field.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Asks whether a transporter, optionally reached through a proxy transporter, can reach the given hosts.
 */
@AllArgsConstructor
@Getter
public class TransporterAvailableForJobsRequest {
    private final TransporterHost transporter;
    private final TransporterHost proxyTransporter;
    private final List<HostInfo> hosts;
}
