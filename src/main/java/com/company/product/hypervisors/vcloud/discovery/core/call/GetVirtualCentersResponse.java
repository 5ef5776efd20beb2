/*
 * Only a holder: Lombok generates a getter and a chaining setter, and the list stays null until a
 * caller sets it.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The vCenters of a vCloud Director, stored and reported ones merged, with passwords masked.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetVirtualCentersResponse {

    private List<VirtualCenterDiscoveryItem> virtualCenters;
}
