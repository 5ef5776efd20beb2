/*
 * Extends the create request, so an update reuses the create fields and the parsing of transporter
 * text into an id.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class UpdateNasDiscoveryItemRequest extends CreateNasDiscoveryItemRequest {
    /**
     * The item to change, alongside the inherited create fields.
     */
    private NasDiscoveryItem discoveryItem;

    /**
     * Boxed, so this may be null as well as true or false.
     */
    private Boolean confirmed;
}
