/*
 * Replaces the content of one module's localization file with keys and values given by the caller,
 * then stamps the module's metadata with the current time. The stamp is saved only after the file
 * write returned.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class SetLocalizationFileContentOperation extends AbstractLocalizationFileContentOperation {

    /**
     * Rewrites the module's file for the path with the keys and values (index-aligned) and marks
     * the module updated. The default module is never changed.
     */
    public void run(String identifier, String path, List<String> keys, List<String> values) throws ExpertLocalizationServiceException {
        try {
            assertNonDefaultModule(identifier);
            // Checked before the file is looked up. For example, 3 keys with 2 values are refused,
            // while two empty lists pass the check.
            if (keys == null || values == null || keys.size() != values.size()) {
                throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.keys.values"));
            }
            setJavascriptLocalizationFileContent(getExistingLocalizationFile(identifier, path), keys, values);
            LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);
            expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata.setUpdated(DateTime.now()));
        } catch (ExpertLocalizationServiceException e) {
            throw e;
        } catch (Throwable t) {
            // Every other throwable, such as a failure reading or writing the file, is wrapped, so
            // callers see one exception type.
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
