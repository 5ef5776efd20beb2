/*
 * Imports each zip in the userdata directory whose name starts with localization-bundle, one after
 * another, through the module import operation. After listing, an info alert reports the count,
 * then each file is imported as a forced upgrade with source deletion turned off. The zip is
 * deleted here once its import returns. The first failure ends the loop and is rethrown wrapped.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportLocalizationBundlesFromUserdata extends AbstractLocalizationOperation {

    @Autowired
    private ImportLocalizationModuleOperation importLocalizationModuleOperation;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Order matters: a zip is deleted only after its import returns, so a failed import leaves
     * that zip on disk, while zips handled before it are already gone.
     */
    public void run() throws ExpertLocalizationServiceException {
        // The relative userdata path resolves against the process working directory.
        try {
            // Import all files like "localization-bundle*.zip" from the userdata directory
            List<FileUtils.ResultingFile> candidates = FileUtils.listFiles(new File("userdata").toURI().toURL(),
                    (File dir, String name) -> name.startsWith("localization-bundle") && name.endsWith(".zip"),
                    false);

            // None -> nothing to do
            if (candidates.isEmpty()) {
                return;
            }

            // Else show some info
            alerter.l7info("services.expert.localization.import.userdata.start", candidates.size(), "userdata");

            // And import the modules
            for (FileUtils.ResultingFile candidate : candidates) {
                // ALWAYS_KEEP tells the import not to delete the zip, so deletion happens only in
                // this loop.
                File file = new File(candidate.getAbsPath());
                // Build the request
                ImportLocalizationModuleRequest request = new ImportLocalizationModuleRequest()
                        .setFile(file)
                        .setImportMode(ImportLocalizationModuleRequest.IMPORT_MODE.FORCE_UPGRADE)
                        .setSourceFileDeleteMode(ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_KEEP);

                // Call the import operation
                importLocalizationModuleOperation.run(request);

                // Finally delete the source file from the userdata, as it got imported in the repo module
                FileUtils.deleteQuietly(file);
            }
        }
        catch (Throwable t) {
            // Any throwable is wrapped here, whether from listing or from a single import, so the
            // remaining candidates are skipped.
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
