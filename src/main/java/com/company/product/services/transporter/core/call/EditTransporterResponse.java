/*
 * Returns an edited transporter host, with an optional connection error taken from
 * PingTransporterResponse's enum. There is no empty constructor, so callers must pick one of the
 * two below.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class EditTransporterResponse {
    private TransporterHost transporterHost;
    private PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error;

    /**
     * Leaves error null.
     */
    public EditTransporterResponse(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
    }

    public EditTransporterResponse(TransporterHost transporterHost, PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error) {
        this.transporterHost = transporterHost;
        this.error = error;
    }
}
