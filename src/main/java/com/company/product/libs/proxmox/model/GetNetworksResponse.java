/*
 * Holds one list of NetWork entries, which stays null until set rather than starting empty.
 */
package com.company.product.libs.proxmox.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The network interfaces of a node.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetNetworksResponse {

    private List<NetWork> netWorks;
}
