/*
 * Mutable input naming a transporter host, a skipped vid list and a master-tenant flag. Its Lombok
 * setters return the instance, so calls can be chained.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class CanRemoveTransporterRequest {

    @Getter
    @Setter
    private List<String> skippedVidList;

    @Getter
    @Setter
    private TransporterHost transporterHost;

    @Getter
    @Setter
    private boolean fromMasterTenant;
}
