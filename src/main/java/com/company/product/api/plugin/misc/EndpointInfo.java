package com.company.product.api.plugin.misc;

import java.io.Serializable;

/**
 * Where a plugin reaches a host: a hypervisor host or a transporter.
 */
public interface EndpointInfo extends Serializable {
}
