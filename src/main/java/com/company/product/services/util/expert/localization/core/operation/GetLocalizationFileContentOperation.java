/*
 * Reads one module's localization file for a path and returns its keys and values as a response.
 * The inherited lookup finds the file, which must exist, and the inherited JavaScript reader
 * parses it.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesContentResponse;

import org.springframework.stereotype.Component;

@Component
public class GetLocalizationFileContentOperation extends AbstractLocalizationFileContentOperation {

    /**
     * The keys and values of the module's file for the path, in file order.
     */
    public GetLocalizationFilesContentResponse run(String identifier, String path) throws ExpertLocalizationServiceException {
        try {
            JavascriptFileContent content = getJavascriptLocalizationFileContent(getExistingLocalizationFile(identifier, path));
            return new GetLocalizationFilesContentResponse(content.getKeys(), content.getValues());
        } catch (ExpertLocalizationServiceException e) {
            // The service exception passes through unchanged. Any other throwable, errors
            // included, is wrapped, so callers handle only one checked type.
            throw e;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
