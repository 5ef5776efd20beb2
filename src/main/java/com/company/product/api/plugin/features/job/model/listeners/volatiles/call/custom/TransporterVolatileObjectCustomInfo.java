/*
 * Holds a pending transporter call: the host info of the transporter and the request text still to
 * send. Both are filled only through chained setters.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Custom info of a pending transporter request: the transporter and the request it still has to
 * be sent.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterVolatileObjectCustomInfo {

    private TransporterHostInfo transporterHostInfo;
    private String request;
}
