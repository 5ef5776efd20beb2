/*
 * Holds one list of Pool entries, which stays null until set.
 */
package com.company.product.libs.proxmox.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * All resource pools of the server.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetPoolsResponse {

    private List<Pool> pools;
}
