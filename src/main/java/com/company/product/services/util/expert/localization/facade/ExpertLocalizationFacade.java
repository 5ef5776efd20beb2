/*
 * Remote management API for localization modules. Every public method is exposed only to the
 * master tenant, guarded by Spring Security roles, and delegates to ExpertLocalizationService. Any
 * Throwable is wrapped in ExpertLocalizationManagementException. Request fields are copied into
 * core request objects, and API and core enums are converted through DtoHelperService.convertTo.
 * Results are mapped back into API DTOs by the private toDto helpers at the end. The only state is
 * the two injected services, and the current default module identifier is read from settings.
 */
package com.company.product.services.util.expert.localization.facade;

import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagement;
import com.company.product.api.services.util.expert.localization.ExpertLocalizationManagementException;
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
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationService;
import com.company.product.services.util.expert.localization.core.call.CreateLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesContentResponse;
import com.company.product.services.util.expert.localization.core.call.GetLocalizationFilesResponse;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationFileRequest;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.call.UpdateLocalizationLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.utils.StringUtils;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Spring service published to the remoting layer as the implementation of
 * ExpertLocalizationManagement.
 */
@Service
@RemotingApiAction(ExpertLocalizationManagement.class)
public class ExpertLocalizationFacade implements ExpertLocalizationManagement {

    @Autowired
    private ExpertLocalizationService expertLocalizationService;

    /**
     * Selects the bean named SettingsService; used only to read the current default module
     * identifier.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_EXPERT_SETTINGS", "PERMISSION_CHANGE_LANGUAGE__FULL_ACCESS"})
    public ExpertLocalizationStateDto getState() throws ExpertLocalizationManagementException {
        try {
            return new ExpertLocalizationStateDto()
                .setLocalizationModules(toDto(expertLocalizationService.listLocalizationModules()));
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * An empty identifier means create, and the identifier returned is the one the service
     * generates. Otherwise the module is updated in place and the request's own identifier is
     * returned. Both branches copy the same six fields from the request.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public String saveLocalizationModule(SaveLocalizationModuleRequest request) throws ExpertLocalizationManagementException {
        try {
            String identifier = request.getIdentifier();
            if (StringUtils.isEmpty(identifier)) {
                identifier = expertLocalizationService.createLocalizationModule(
                    new CreateLocalizationModuleRequest()
                        .setDisplayName(request.getDisplayName())
                        .setName(request.getName())
                        .setDescription(request.getDescription())
                        .setLocale(request.getLocale())
                        .setCopyright(request.getCopyright())
                );
            } else {
                expertLocalizationService.updateLocalizationModule(new UpdateLocalizationLocalizationModuleRequest()
                    .setIdentifier(request.getIdentifier())
                    .setDisplayName(request.getDisplayName())
                    .setName(request.getName())
                    .setDescription(request.getDescription())
                    .setLocale(request.getLocale())
                    .setCopyright(request.getCopyright())
                );
            }
            return identifier;
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Removes the module with this identifier through the core service.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void deleteLocalizationModule(String identifier) throws ExpertLocalizationManagementException {
        try {
            expertLocalizationService.deleteLocalizationModule(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Returns the exported module archive produced by the core service.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, killFile = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public File exportLocalizationModule(String identifier) throws ExpertLocalizationManagementException {
        try {
            return expertLocalizationService.exportLocalizationModule(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * The API import mode is converted to the core enum. The request always asks for the uploaded
     * file to be deleted after the attempt, whatever the outcome. The identifier the core import
     * yields is not returned to the caller.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void importLocalizationModule(IMPORT_MODE importMode, File file) throws ExpertLocalizationManagementException {
        try {
            ImportLocalizationModuleRequest request = new ImportLocalizationModuleRequest()
                .setFile(file)
                .setImportMode(DtoHelperService.convertTo(ImportLocalizationModuleRequest.IMPORT_MODE.class, importMode))
                .setSourceFileDeleteMode(ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_DELETE);
            expertLocalizationService.importLocalizationModule(request);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Both roles are accepted here, as in getState, so language-change users can switch the
     * default module.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_EXPERT_SETTINGS", "PERMISSION_CHANGE_LANGUAGE__FULL_ACCESS"})
    public void makeLocalizationModuleDefault(String identifier) throws ExpertLocalizationManagementException {
        try {
            expertLocalizationService.makeLocalizationModuleDefault(identifier);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * The identifier in the result is echoed from the argument. Each file's type is converted to
     * the API enum in toFileListDto.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public ExpertLocalizationModuleDto getLocalizationModuleInfo(String identifier) throws ExpertLocalizationManagementException {
        try {
            GetLocalizationFilesResponse response = expertLocalizationService.getLocalizationFiles(identifier);
            return new ExpertLocalizationModuleDto()
                    .setIdentifier(identifier)
                    .setFiles(toFileListDto(response.getFiles()));
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Converts the API merge type to the core enum and hands identifier, path and upload to the
     * core import.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void importLocalizationFile(String identifier, String path, MERGE_TYPE mergeType, File file) throws ExpertLocalizationManagementException {
        try {
            expertLocalizationService.importLocalizationFile(new ImportLocalizationFileRequest(identifier, path,
                DtoHelperService.convertTo(ImportLocalizationFileRequest.MERGE_TYPE.class, mergeType), file));
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Returns the keys and values the core service read from the file at this path in the module.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public LocalizationFileContentDto getLocalizationFileContent(GetLocalizationFileContentRequest request) throws ExpertLocalizationManagementException {
        try {
            GetLocalizationFilesContentResponse response =
                expertLocalizationService.getLocalizationFileContent(request.getIdentifier(), request.getPath());
            return new LocalizationFileContentDto()
                .setKeys(response.getKeys())
                .setValues(response.getValues());
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Returns the stored file itself but sets the response file name to its base name with a .txt
     * extension. For example, strings.js is downloaded as strings.txt.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public File downloadLocalizationFile(DownloadLocalizationFileContentRequest request) throws ExpertLocalizationManagementException {
        try {
            File file = expertLocalizationService.getLocalizationFile(request.getIdentifier(), request.getPath());
            String easyToEditFileName = FilenameUtils.getBaseName(file.getName()) + ".txt";
            // The name is set on the metadata of the current call, so this must run inside the
            // remote call before returning.
            CallContext.getCallMetadata().setResponseCustomFileName(easyToEditFileName);
            return file;
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void setLocalizationFileContent(SetLocalizationFileContentRequest request) throws ExpertLocalizationManagementException {
        try {
            expertLocalizationService.setLocalizationFileContent(request.getIdentifier(), request.getPath(),
                request.getKeys(), request.getValues());
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Reads the settings key for the default module and falls back to the built-in default
     * identifier when it is unset.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured({"PERMISSION_MANAGE_EXPERT_SETTINGS", "PERMISSION_CHANGE_LANGUAGE__FULL_ACCESS"})
    public String getCurrentLocalizationIdentifier() throws ExpertLocalizationManagementException {
        try {
            return settingsService.getStringValue("system.localization.default.localization.module.identifier", ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER);
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Maps the core service's current module description to a short DTO.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public ExpertLocalizationModuleShortDto getCurrentLocalizationInfo() throws ExpertLocalizationManagementException {
        try {
            return toDto(expertLocalizationService.getCurrentLocalizationInfo());
        } catch (Throwable t) {
            throw new ExpertLocalizationManagementException(t);
        }
    }

    /**
     * Path and size are copied and the file type is converted with DtoHelperService, keeping the
     * list order.
     */
    private List<ExpertLocalizationModuleDto.FileInfo> toFileListDto(List<GetLocalizationFilesResponse.FileInfo> files) {
        return files.stream()
            .map(it -> new ExpertLocalizationModuleDto.FileInfo(
                it.getPath(),
                DtoHelperService.convertTo(ExpertLocalizationModuleDto.FILE_TYPE.class, it.getType()), it.getSize()))
                .collect(Collectors.toList());
    }

    /**
     * The method reference resolves to the single-module overload below.
     */
    private List<ExpertLocalizationModuleShortDto> toDto(List<LocalizationModule> list) {
        return list.stream().map(this::toDto).collect(Collectors.toList());
    }

    /**
     * A field-by-field copy, so a field added to LocalizationModule reaches clients only once it
     * is copied here.
     */
    private ExpertLocalizationModuleShortDto toDto(LocalizationModule it) {
        return new ExpertLocalizationModuleShortDto()
            .setIdentifier(it.getIdentifier())
            .setLocale(it.getLocale())
            .setName(it.getName())
            .setDisplayName(it.getDisplayName())
            .setDescription(it.getDescription())
            .setCopyright(it.getCopyright())
            .setVersion(it.getVersion())
            .setCanDelete(it.isCanDelete())
            .setCanEdit(it.isCanEdit())
            .setBuiltin(it.isBuiltin())
            .setDefaultModule(it.isDefaultModule())
            .setOrder(it.getOrder())
            .setAdded(it.getAdded())
            .setUpdated(it.getUpdated());
    }
}
