/*
 * Chained setter holder for one pool's id and comment, which the service fills from the /pools
 * answers.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A resource pool of the server.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Pool {

    private String poolId;

    private String comment;
}
