/*
 * Carries what a client sends to add a NAS discovery item, and every setter returns the request so
 * calls can be chained. The transporter is the one field set from text. Its setter parses that
 * text into a Long, so readers of the request get a ready id and never the raw input.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
@Accessors(chain = true)
public class CreateNasDiscoveryItemRequest {
    private String name;
    private NasDiscoveryItem.CONNECTION_TYPE connectionType;
    /**
     * Lombok's setter is turned off here, so the String overload below is the only way to set this
     * field.
     */
    @Setter(AccessLevel.NONE)
    private Long transporterId;
    private String path;
    private String username;
    private String password;
    private String advancedMountOptions;

    /**
     * The transporter comes from the client as text: its id ("12") or its vid; blank means none.
     */
    public CreateNasDiscoveryItemRequest setTransporterId(String transporterId) {
        if (StringUtils.isBlank(transporterId)) {
            this.transporterId = null;
        } else if (StringUtils.isNumeric(transporterId.trim())) {
            this.transporterId = Long.valueOf(transporterId.trim());
        } else {
            this.transporterId = InventoryTypeService.getIdFromVid(transporterId.trim());
        }
        return this;
    }
}
