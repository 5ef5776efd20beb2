/*
 * Collects logs from the transporter host named in the recovery info and writes them to the job
 * log. It does nothing when the recovery has no plugin UUID. The transporter discovery service
 * writes an archive into the storage temp folder. The entry named by the plugin UUID is read as
 * text and logged, and separate messages cover an empty entry and a missing archive. Any Throwable
 * is logged rather than thrown, and the archive is always deleted afterwards.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This operation collects logs from the target transporter that transported the recovered computer
 *
 */
@Component
public class CollectBmrTransporterLogsOperation {

	@Autowired
	private TransporterDiscoveryService transporterDiscoveryService;

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

    public void run(RecoveryInfo recoveryInfo) {
        File resultFile = null;
		try {
			// Target transporter logs can only exist if the target transporter plugin uuid is not null.
			if (recoveryInfo.getPluginUuid() == null) {
				return;
			}
            alerter.l7info("physical.bmr.collect.logs.starting", recoveryInfo.getSessionUuid(),
                recoveryInfo.getTransporterHostInfo().getHost());

            // The archive goes to the shared temp folder and is deleted in the finally block
            // below.
            File tempFolder = storageFolderService.getTempFolder();
            resultFile = transporterDiscoveryService.collectTransporterLogs(recoveryInfo.getTransporterHostInfo(),
                tempFolder, null);

			if(resultFile.exists()) {
				// Only the archive entry named after the plugin UUID is read, so logs from other
				// entries are not reported.
				String transporterLogs = ZipUtils.extractZipEntryContentAsString(resultFile, recoveryInfo.getPluginUuid());
				if(!transporterLogs.isEmpty()) {
					alerter.l7info("physical.bmr.collected.logs.details", recoveryInfo.getSessionUuid(), transporterLogs);
				} else {
					alerter.l7info("physical.bmr.target.logs.is.empty", recoveryInfo.getSessionUuid());
				}
			} else {
				alerter.l7info("physical.bmr.logs.not.exists", recoveryInfo.getSessionUuid(), resultFile.getAbsolutePath());
			}

        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            // Runs on every path, including after a caught Throwable, so no archive is left in the
            // temp folder; the null check covers a return or failure before collection.
            if(resultFile!=null && resultFile.exists()) {
                FileUtils.deleteQuietly(resultFile);
            }
        }
	}
}
