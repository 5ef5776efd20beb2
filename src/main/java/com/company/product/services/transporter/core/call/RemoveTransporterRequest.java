/*
 * Holds the inputs for removing a transporter host. Lombok generates getters and chained setters
 * that return this, so a request can be built in one expression.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class RemoveTransporterRequest extends AsyncSupportedRequest {
    private TransporterHost instance;
    /**
     * Until a caller sets them, destroy stays false and destroyDeployIsPending stays true.
     */
    private boolean         destroy = false;
    private boolean         destroyDeployIsPending = true;
}
