/*
 * Holds one list of NetworkInterface entries, each with its own addresses; the list stays null
 * until set.
 */
package com.company.product.libs.proxmox.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The network interfaces the guest agent reports.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetVirtualMachineNetworkInterfaceResponse {

    private List<NetworkInterface> networkInterfaces;
}
