/*
 * Holds the identity, type, hypervisor type, name and state of the transporter an item is reached
 * through, as a Lombok bean with chained setters and an all-arguments constructor in field order.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The transporter that an inventory item is reached through.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ProxyTransporterNodeInfo {

    private String vid;
    private ApiConstants.TYPE type;
    private String subType;
    private String hvType;
    private boolean disabled;
    private String name;
    private boolean accessible;
}
