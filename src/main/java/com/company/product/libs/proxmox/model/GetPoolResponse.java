/*
 * Wraps a single Pool, which stays null until it is set.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The resource pool asked for by GetPoolRequest.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetPoolResponse {

    private Pool pool;
}
