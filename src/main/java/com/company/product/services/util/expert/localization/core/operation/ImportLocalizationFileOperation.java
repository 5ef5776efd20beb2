/*
 * Imports an uploaded localization file into one module. It picks a base content, either the
 * default module's file or the module's own file, merges the upload into that base, and writes the
 * base's keys and values back to the module's file. It then stamps the module's metadata with the
 * current time and logs the import. The stamp and the log run only after the write returned, so a
 * failure before them leaves the timestamp unchanged.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationFileRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.logging.Alerter;

import java.io.File;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportLocalizationFileOperation extends AbstractLocalizationFileContentOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Takes the values of the uploaded file into the module's file for the path. The keys are those
     * of the default (English) file or of the module's current file, as the merge type says; an
     * uploaded key that is not among them is dropped, and a key the upload lacks keeps its value.
     */
    public void run(ImportLocalizationFileRequest request) throws ExpertLocalizationServiceException {
        try {
            String identifier = request.getIdentifier();
            // Runs before any file is read, so when it throws nothing has been touched.
            assertNonDefaultModule(identifier);
            File target = getExistingLocalizationFile(identifier, request.getPath());

            JavascriptFileContent baseContent;
            // Compared with ==, so a null or any other merge type takes the else branch and merges
            // onto the module's current file.
            if (request.getMergeType() == ImportLocalizationFileRequest.MERGE_TYPE.WITH_ENGLISH_LOCALIZATION) {
                baseContent = getJavascriptLocalizationFileContent(
                        getExistingLocalizationFile(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER, request.getPath()));
            } else {
                baseContent = getJavascriptLocalizationFileContent(target);
            }
            JavascriptFileContent incomingContent = getJavascriptLocalizationFileContent(request.getFile());
            // The result of the merge is whatever baseContent holds afterwards, because only
            // baseContent is written below; incomingContent serves only as the source.
            mergeJavascriptLocalizationFileContent(baseContent, incomingContent);
            setJavascriptLocalizationFileContent(target, baseContent.getKeys(), baseContent.getValues());

            LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);
            expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata.setUpdated(DateTime.now()));
            alerter.l7info("services.expert.localization.import.file.done", request.getPath(), identifier);
        } catch (ExpertLocalizationServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
