/*
 * Plain holder; the fence mode is read from the network's own document, not from the datacenter
 * document listing it.
 */
package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A network a virtual datacenter offers to its vApps: its name, link and how it is fenced
 * ("bridged", "natRouted", "isolated").
 */
@Getter
@Setter
@ToString
public class VdcNetworkRecord {

    private String name;

    private String href;

    private String fenceMode;
}
