/*
 * Pairs a TransporterHostInfo with a request kept as a string, stored as a volatile object whose
 * Lombok setters return this for chaining.
 */
package com.company.product.services.agent.volatiles;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class PendingTransporterRequestVolatileObjectInfo extends AbstractVolatileObjectInfo {

    @Getter
    @Setter
    private TransporterHostInfo transporterHostInfo;

    /**
     * Stored as raw text; nothing here parses it.
     */
    @Getter
    @Setter
    private String request;
}
