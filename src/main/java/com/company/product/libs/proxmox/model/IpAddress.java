/*
 * Chainable bean; prefix is a boxed Integer, so an address without a prefix keeps it null rather
 * than 0.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An address that the guest agent reports on a network interface.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class IpAddress {

    private String ipAddress;

    private String ipAddressType;

    private Integer prefix;
}
