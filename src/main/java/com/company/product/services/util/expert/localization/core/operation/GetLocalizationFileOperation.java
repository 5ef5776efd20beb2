/*
 * Finds a module's existing localization file for a path through the inherited lookup and returns
 * the File itself, for callers that need the file rather than its parsed content.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class GetLocalizationFileOperation extends AbstractLocalizationOperation {

    /**
     * The module's file for the path; it must exist.
     */
    public File run(String identifier, String path) throws ExpertLocalizationServiceException {
        try {
            return getExistingLocalizationFile(identifier, path);
        } catch (ExpertLocalizationServiceException e) {
            throw e;
        } catch (Throwable t) {
            // Anything other than the service exception is wrapped in it.
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
