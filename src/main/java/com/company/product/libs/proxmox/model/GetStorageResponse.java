/*
 * Wraps a single Storage, which stays null until it is set.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The storage asked for by GetStorageRequest.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetStorageResponse {

    private Storage storage;
}
