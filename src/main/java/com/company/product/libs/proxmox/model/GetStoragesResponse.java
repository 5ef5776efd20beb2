/*
 * Holds one list of Storage entries, which stays null until set rather than starting empty.
 */
package com.company.product.libs.proxmox.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The storages one node sees.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetStoragesResponse {

    private List<Storage> storages;
}
