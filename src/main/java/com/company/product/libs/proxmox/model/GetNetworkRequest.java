/*
 * Chainable bean with both constructors; the all-arguments one takes node and then iFace, in field
 * order.
 */
package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for one network interface of a node by its name.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class GetNetworkRequest {

    private String node;

    private String iFace;
}
