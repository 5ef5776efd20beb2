package com.company.product.api.plugin.plugins.proxmox.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;

/**
 * The Proxmox plugin: runs Proxmox jobs.
 */
public interface ProxmoxPlugin extends Plugin, SupportsJobExecution {
}
