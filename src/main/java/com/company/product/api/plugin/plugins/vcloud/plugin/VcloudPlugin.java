/*
 * Joins the shared plugin and job-execution contracts. Callers reach snapshot create and revert
 * calls only through getEsxManagementService.
 */
package com.company.product.api.plugin.plugins.vcloud.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;

/**
 * The vCloud plugin: runs vCloud jobs and manages snapshots of vCloud VMs.
 */
public interface VcloudPlugin extends Plugin, SupportsJobExecution {

    EsxManagementService getEsxManagementService();
}
