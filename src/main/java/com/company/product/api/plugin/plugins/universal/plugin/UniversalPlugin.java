/*
 * Groups the four services that belong to no hypervisor behind one plugin interface. Each getter
 * hands out one service: repositories, transporters, tape and backup export.
 */
package com.company.product.api.plugin.plugins.universal.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;

/**
 * The universal plugin: the services that belong to no hypervisor, on backup repositories,
 * transporters, tape and backup export.
 */
public interface UniversalPlugin extends Plugin {

    RepositoryService getBackupRepositoryService();

    TransporterService getTransporterService();

    TapeService getTapeService();

    ExportBackupService getExportBackupService();
}
