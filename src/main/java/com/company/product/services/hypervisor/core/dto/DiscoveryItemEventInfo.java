/*
 * Holds a discovery item event's name, item type and title, with chained setters.
 */
package com.company.product.services.hypervisor.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DiscoveryItemEventInfo {
    private String name;
    private String itemType;
    private String title;
}
