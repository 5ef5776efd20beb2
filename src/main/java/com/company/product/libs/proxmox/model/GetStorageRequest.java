/*
 * Chainable bean with both constructors; the all-arguments one takes node and then storage, in
 * field order.
 */
package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for one storage, by its id, as one node sees it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class GetStorageRequest {

    private String node;

    private String storage;
}
