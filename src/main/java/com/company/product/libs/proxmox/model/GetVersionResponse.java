/*
 * Chainable bean of three strings, each null until it is set; the version is kept as text, not
 * parsed into numbers.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The answer of /version or /nodes/{node}/version: the Proxmox VE version (e.g. "8.1.4"), release and repository id.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetVersionResponse {

    private String version;

    private String release;

    private String repoid;
}
