/*
 * Adds the list of Proxmox savepoints to the shared backup object fields. The Lombok setter stores
 * the list as given and the getter returns it unchanged, so the ordering depends on whoever fills
 * it; nothing here sorts.
 */
package com.company.product.api.plugin.plugins.proxmox.repository.model;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Proxmox VM backup as the plugin keeps it in a repository, with its savepoints, oldest first.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class ProxmoxPluginBackupObject extends AbstractPluginBackupObject {

    private List<ProxmoxPluginSavepoint> savepoints;
}
