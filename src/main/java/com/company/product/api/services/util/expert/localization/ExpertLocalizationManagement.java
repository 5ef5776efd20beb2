/*
 * Service contract for localization modules, each named by a String identifier. It reads state,
 * creates or updates, deletes, exports and imports whole modules, and picks the default. It also
 * reads, imports, downloads and writes single files inside a module. Every method declares the
 * checked ExpertLocalizationManagementException. Exports and downloads hand back a java.io.File,
 * and imports take one together with an IMPORT_MODE or a MERGE_TYPE.
 */
package com.company.product.api.services.util.expert.localization;

import com.company.product.api.services.util.expert.localization.call.DownloadLocalizationFileContentRequest;
import com.company.product.api.services.util.expert.localization.call.GetLocalizationFileContentRequest;
import com.company.product.api.services.util.expert.localization.call.IMPORT_MODE;
import com.company.product.api.services.util.expert.localization.call.MERGE_TYPE;
import com.company.product.api.services.util.expert.localization.call.SaveLocalizationModuleRequest;
import com.company.product.api.services.util.expert.localization.call.SetLocalizationFileContentRequest;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleDto;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationModuleShortDto;
import com.company.product.api.services.util.expert.localization.dto.ExpertLocalizationStateDto;
import com.company.product.api.services.util.expert.localization.dto.LocalizationFileContentDto;

import java.io.File;

/**
 * Remoting API of the ExpertLocalizationManagement action; ExpertLocalizationFacade implements it.
 */
public interface ExpertLocalizationManagement {

    ExpertLocalizationStateDto getState() throws ExpertLocalizationManagementException;

    String saveLocalizationModule(SaveLocalizationModuleRequest request) throws ExpertLocalizationManagementException;

    void deleteLocalizationModule(String identifier) throws ExpertLocalizationManagementException;

    File exportLocalizationModule(String identifier) throws ExpertLocalizationManagementException;

    /**
     * A whole-module import takes an IMPORT_MODE, while a single-file import below takes a
     * MERGE_TYPE plus the module identifier and path.
     */
    void importLocalizationModule(IMPORT_MODE importMode, File file) throws ExpertLocalizationManagementException;

    void makeLocalizationModuleDefault(String identifier) throws ExpertLocalizationManagementException;

    ExpertLocalizationModuleDto getLocalizationModuleInfo(String identifier) throws ExpertLocalizationManagementException;

    /**
     * The identifier and path pair here matches the one carried by the Get and Download request
     * beans.
     */
    void importLocalizationFile(String identifier, String path, MERGE_TYPE mergeType, File file) throws ExpertLocalizationManagementException;

    LocalizationFileContentDto getLocalizationFileContent(GetLocalizationFileContentRequest request) throws ExpertLocalizationManagementException;

    File downloadLocalizationFile(DownloadLocalizationFileContentRequest request) throws ExpertLocalizationManagementException;

    void setLocalizationFileContent(SetLocalizationFileContentRequest request) throws ExpertLocalizationManagementException;

    /**
     * Two ways to read the current module: its identifier alone, or the short info bean below.
     */
    String getCurrentLocalizationIdentifier() throws ExpertLocalizationManagementException;

    ExpertLocalizationModuleShortDto getCurrentLocalizationInfo() throws ExpertLocalizationManagementException;
}
