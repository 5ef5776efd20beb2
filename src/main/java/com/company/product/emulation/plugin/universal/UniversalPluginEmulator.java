/*
 * Supplies the repository, transporter, tape and backup export services of the universal plugin,
 * each built anew on every call. The repository, transporter and export emulators take the
 * inherited ls, pms and locs fields, while the tape emulator takes none. Subclasses such as the
 * physical plugin emulator keep these services and add their own.
 */
package com.company.product.emulation.plugin.universal;

import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.emulation.plugin.AbstractPluginEmulator;
import com.company.product.emulation.plugin.universal.exportbackup.UniversalExportBackupServiceEmulator;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.UniversalTransporterServiceEmulator;

/**
 * Universal plugin emulator: backup repositories, transporters, tape devices and backup export,
 * each emulated on this machine. The repository and tape state lives in files, so every new
 * service instance sees what the earlier ones did.
 */
public class UniversalPluginEmulator extends AbstractPluginEmulator implements UniversalPlugin {

    /**
     * No instance is cached; callers get a separate repository emulator on each call.
     */
    @Override
    public RepositoryService getBackupRepositoryService() {
        return new UniversalRepositoryServiceEmulator(ls, pms, locs);
    }

    @Override
    public TransporterService getTransporterService() {
        return new UniversalTransporterServiceEmulator(ls, pms, locs);
    }

    @Override
    public TapeService getTapeService() {
        // The tape emulator takes none of the plugin services, unlike the other three.
        return new UniversalTapeServiceEmulator();
    }

    @Override
    public ExportBackupService getExportBackupService() {
        return new UniversalExportBackupServiceEmulator(ls, pms, locs);
    }
}
