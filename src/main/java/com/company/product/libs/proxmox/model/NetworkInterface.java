/*
 * Chainable bean whose list of IpAddress entries stays null until set, so an interface reported
 * without addresses should be checked before the list is iterated.
 */
package com.company.product.libs.proxmox.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A network interface inside the guest, as its agent reports it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class NetworkInterface {

    private String name;

    private String hardwareAddress;

    private List<IpAddress> ipAddresses;
}
