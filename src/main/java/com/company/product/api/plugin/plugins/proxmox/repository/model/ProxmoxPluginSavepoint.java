/*
 * Adds the hardware facts of a backed-up Proxmox VM to the shared savepoint fields. All four are
 * boxed, so any may be null when not recorded, and toString also prints the superclass fields.
 */
package com.company.product.api.plugin.plugins.proxmox.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A savepoint of a Proxmox VM backup as the plugin keeps it in a repository.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class ProxmoxPluginSavepoint extends AbstractPluginSavepoint {

    private String hwVersion;
    private Long memorySize;
    private String hwUuid;
    private Integer coreCount;
}
