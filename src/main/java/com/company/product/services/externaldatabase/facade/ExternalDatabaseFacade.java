/*
 * Exposes the external-database management API: checking the live connection, testing a candidate
 * database, inspecting a target, applying new settings, reading settings and switch state, logging
 * users out during a switch, and importing dumps. Each method turns incoming DTOs into service
 * request objects and passes them to ExternalDatabaseService. The database name is URL-encoded on
 * the way in and decoded when settings are read back. Passwords never go back to the client:
 * getDatabaseSettings masks a stored password as "$FAKE_PASSWORD$", and testConnection and
 * applyDatabaseSettings map that placeholder back to the stored password. Most public methods wrap
 * any Throwable in ExternalDatabaseManagementException.
 */
package com.company.product.services.externaldatabase.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.externaldatabase.ExternalDatabaseManagement;
import com.company.product.api.services.externaldatabase.ExternalDatabaseManagementException;
import com.company.product.api.services.externaldatabase.dto.CheckTargetDatabaseRequestDto;
import com.company.product.api.services.externaldatabase.dto.CheckTargetDatabaseResponseDto;
import com.company.product.api.services.externaldatabase.dto.DatabaseSettingsDto;
import com.company.product.api.services.externaldatabase.dto.SwitchDatabaseStateDto;
import com.company.product.api.services.externaldatabase.dto.TestConnectionRequestDto;
import com.company.product.api.services.externaldatabase.dto.TestConnectionResultDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.utils.RememberMeUtils;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsRequest;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseResponse;
import com.company.product.services.externaldatabase.core.call.TestConnectionRequest;
import com.company.product.services.externaldatabase.core.call.TestConnectionResponse;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.services.util.maintenance.core.model.ImportState;
import com.company.product.utils.CollectionUtils;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service and, through RemotingApiAction, as the remoting handler for the
 * ExternalDatabaseManagement interface it implements.
 */
@Service
@RemotingApiAction(ExternalDatabaseManagement.class)
public class ExternalDatabaseFacade implements ExternalDatabaseManagement {
    /**
     * Does the real work for every operation here: reading current settings and switch state,
     * testing, checking, applying and importing.
     */
    @Autowired
    private ExternalDatabaseService externalDatabaseService;
    @Autowired
    private AuthenticationService authenticationService;
    /**
     * Used only to read the import state, so connection checks can be skipped while an import
     * runs.
     */
    @Autowired
    protected MaintenanceService maintenanceService;
    /**
     * Disables the affected tenant, or the master tenant, for the length of a dump import and
     * re-enables it afterwards.
     */
    @Autowired
    protected MultitenancyService multitenancyService;

    /**
     * Unlike the other API methods, this one does not wrap failures, so an exception from either
     * service call reaches the caller unchanged.
     */
    @RemotingApiMethod(disableBuffering = true, isMasterTenantAllowed = true)
    public boolean checkDatabaseConnection() {
        // While an import is RUNNING the database is not probed at all, so a caller polling during
        // an import always gets true, even if the database is unreachable at that moment.
        if (ImportState.STATE.RUNNING.equals(maintenanceService.getImportState().getState())) {
            return true;
        } else {
            return externalDatabaseService.isDatabaseConnectionValid();
        }
    }

    /**
     * Tests a candidate connection without applying it; the result carries ok, a reason and the
     * product version reported by the service.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXTERNAL_DATABASE")
    @Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
    public TestConnectionResultDto testConnection(final TestConnectionRequestDto request) throws ExternalDatabaseManagementException {
        try {
            // The name is URL-encoded in UTF-8, so "my db" becomes "my+db"; a null name fails
            // inside URLEncoder.encode and comes back as the wrapped exception.
            TestConnectionRequest serviceRequest = new TestConnectionRequest()
                    .setDatabaseName(URLEncoder.encode(request.getDatabaseName(), StandardCharsets.UTF_8.name()))
                    .setHost(request.getHost())
                    .setPort(request.getPort())
                    .setType(DtoHelperService.convertTo(CommonConstants.DATABASE_TYPE.class, request.getType()))
                    .setUsername(request.getUsername());


            // Current settings are read every time, even when the request carries a real password,
            // so a failure reading them fails the whole test.
            DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
            // The placeholder means the client sent back the masked value it got from
            // getDatabaseSettings, so the stored password is used instead of the literal text.
            if (!"$FAKE_PASSWORD$".equals(request.getPassword())) {
                serviceRequest.setPassword(request.getPassword());
            } else {
                serviceRequest.setPassword(settings.getPassword());
            }

            TestConnectionResponse response = externalDatabaseService.testConnection(serviceRequest);
            return toDto(response);

        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    /**
     * Progress falls back to 0 when the switch state has no progress listener. Failures are not
     * wrapped in ExternalDatabaseManagementException here.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @RunAsMasterTenant
    public SwitchDatabaseStateDto getState() {
        SwitchDatabaseState state = externalDatabaseService.getSwitchDatabaseState();
        return new SwitchDatabaseStateDto().setType(
                DtoHelperService.convertTo(SwitchDatabaseStateDto.TYPE.class, state.getType()))
                .setState(DtoHelperService.convertTo(SwitchDatabaseStateDto.STATE.class, state.getState()))
                .setFailureReason(state.getFailureReason())
                .setProgress(state.getProgressListener() != null ? state.getProgressListener().getCurrentProgress() : 0);
    }

    /**
     * Does something only while a SWITCH is RUNNING; in any other state it returns without side
     * effects. The annotation allows it for the master tenant and not for tenants.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    public void logOutAllUser() throws ExternalDatabaseManagementException {
        try {
            SwitchDatabaseState state = externalDatabaseService.getSwitchDatabaseState();
            if (state.getType() == SwitchDatabaseState.TYPE.SWITCH
                    && state.getState() == SwitchDatabaseState.STATE.RUNNING) {
                authenticationService.logoutAllUserSessions();
                // The cast requires the response of the current call to be a WrappedHttpResponse;
                // a different type gives a ClassCastException, which is wrapped like any other
                // failure.
                RememberMeUtils.removeCookie((WrappedHttpResponse) CallContext.getCallMetadata().getResponse());
            }
        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }

    }

    /**
     * Reports whether the target exists, is empty, is compatible or only needs new credentials.
     * The password is passed as given, so the masked placeholder is not swapped for the stored one
     * here.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXTERNAL_DATABASE")
    @Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
    public CheckTargetDatabaseResponseDto checkTargetDatabase(final CheckTargetDatabaseRequestDto call) throws ExternalDatabaseManagementException {
        try {
            CheckTargetDatabaseRequest serviceRequest = new CheckTargetDatabaseRequest()
                    .setDatabaseName(URLEncoder.encode(call.getDatabaseName(), StandardCharsets.UTF_8.name()))
                    .setHost(call.getHost())
                    .setPassword(call.getPassword())
                    .setPort(call.getPort())
                    .setType(DtoHelperService.convertTo(CommonConstants.DATABASE_TYPE.class, call.getType()))
                    .setUsername(call.getUsername());

            CheckTargetDatabaseResponse response = externalDatabaseService.checkTargetDatabase(serviceRequest);
            return toDto(response);

        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    /**
     * Applies new connection settings. It returns early when nothing changed; otherwise it
     * inspects the target and picks UPDATE, SWITCH or MIGRATE from what it finds.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXTERNAL_DATABASE")
    @Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
    public void applyDatabaseSettings(final DatabaseSettingsDto dto) throws ExternalDatabaseManagementException {
        try {
            ApplyDatabaseSettingsRequest serviceRequest = new ApplyDatabaseSettingsRequest()
                    .setDatabaseName(URLEncoder.encode(dto.getDatabaseName(), StandardCharsets.UTF_8.name()))
                    .setHost(dto.getHost())
                    .setPort(dto.getPort())
                    .setType(DtoHelperService.convertTo(CommonConstants.DATABASE_TYPE.class, dto.getType()))
                    .setUsername(dto.getUsername());

            DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
            // Same placeholder rule as testConnection: "$FAKE_PASSWORD$" keeps the stored
            // password.
            if (!"$FAKE_PASSWORD$".equals(dto.getPassword())) {
                serviceRequest.setPassword(dto.getPassword());
            } else {
                serviceRequest.setPassword(settings.getPassword());
            }

            // The name is compared in its encoded form, matching how the stored settings hold it.
            // Type, name, host and username are compared with equals on the stored values, so a
            // null there throws; port and password use null-safe Objects.equals. Example: a client
            // that resubmits unchanged settings with the placeholder password gets true here, and
            // no check or apply happens.
            boolean noChanged = settings.getType().equals(serviceRequest.getType())
                    && settings.getDatabaseName().equals(serviceRequest.getDatabaseName())
                    && settings.getHost().equals(serviceRequest.getHost())
                    && Objects.equals(settings.getPort(), serviceRequest.getPort())
                    && settings.getUsername().equals(serviceRequest.getUsername())
                    && Objects.equals(settings.getPassword(), serviceRequest.getPassword());

            if (noChanged) {
                return;
            }

            // Built from the prepared request rather than the DTO, so the check sees the already
            // encoded name and the resolved password.
            CheckTargetDatabaseRequest checkRequest = new CheckTargetDatabaseRequest()
                    .setDatabaseName(serviceRequest.getDatabaseName())
                    .setHost(serviceRequest.getHost())
                    .setPassword(serviceRequest.getPassword())
                    .setPort(serviceRequest.getPort())
                    .setType(DtoHelperService.convertTo(CommonConstants.DATABASE_TYPE.class, serviceRequest.getType()))
                    .setUsername(serviceRequest.getUsername());

            CheckTargetDatabaseResponse response = externalDatabaseService.checkTargetDatabase(checkRequest);

            // Existing and non-empty: UPDATE when only the credentials differ, otherwise SWITCH if
            // compatible; if neither flag is set, no action is assigned here. Missing or empty:
            // MIGRATE, with database creation only when it does not exist, so an existing empty
            // database migrates with createDatabase false.
            if (response.isExisting() && !response.isEmpty()) {
                if (response.isUpdateCredentials()) {
                    serviceRequest.setAction(ApplyDatabaseSettingsRequest.ACTION.UPDATE);
                } else if (response.isCompatible()) {
                    serviceRequest.setAction(ApplyDatabaseSettingsRequest.ACTION.SWITCH);
                }

            } else {
                serviceRequest.setAction(ApplyDatabaseSettingsRequest.ACTION.MIGRATE);
                serviceRequest.setCreateDatabase(!response.isExisting());
            }

            externalDatabaseService.applyDatabaseSettings(serviceRequest);

        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    /**
     * Requires only the view permission, unlike the methods that change settings.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_EXTERNAL_DATABASE")
    @Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
    public DatabaseSettingsDto getDatabaseSettings() throws ExternalDatabaseManagementException {
        try {
            DatabaseSettings settings = externalDatabaseService.getCurrentDatabaseSettings();
            // The stored name is kept URL-encoded, so it is decoded before it goes to the client;
            // for example "my+db" is shown as "my db".
            if (settings.getDatabaseName() != null) {
                settings.setDatabaseName(URLDecoder.decode(settings.getDatabaseName(), StandardCharsets.UTF_8.name()));
            }
            return toDto(settings);

        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    /**
     * Imports a dump while the affected tenant is disabled. The disable call asks to fail on
     * error, so a failure there throws before the import starts; the finally block re-enables with
     * failOnError false.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    @Licensed(property = LicensingConstants.PROPERTY.EXTERNAL_DATABASE_CAN_USE, value = true)
    public void importDatabaseFromDump(String path) throws ExternalDatabaseManagementException {
        try {
            // Captured before the import so both the disable and the re-enable requests target the
            // same tenant UUID.
            String tenantIdentifier = MultitenancyInfoService.getTenantIdentifier();

            if (MultitenancyInfoService.isMasterTenant()) {
                multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.IMPORT);
            } else {
                SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest()
                        .setEnable(false)
                        .setFailOnError(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT)
                        .setTargetTenantUuids(CollectionUtils.arl(tenantIdentifier));

                multitenancyService.setEnabledState(setEnabledRequest);
            }

            try {
                File rootFolder = new File(path);
                File masterTenantFolder = new File(rootFolder, "0");

                // a "0" subfolder marks a dump holding the master tenant and all other tenants
                boolean multitenantImport = masterTenantFolder.exists();

                if (multitenantImport) {
                    // The master tenant's dump is read from "0/db" and imported first, under the
                    // identifier "0".
                    externalDatabaseService.importDatabase(new File(masterTenantFolder, "db").getAbsolutePath(), "0");

                    // Only directories are listed; listFiles gives null when the path is not a
                    // readable directory, in which case only the master tenant is imported.
                    File[] tenantFolders = rootFolder.listFiles(File::isDirectory);
                    if (tenantFolders != null) {
                        for (File folder : tenantFolders) {
                            // Skips "0" because it was imported above; every other folder name is
                            // used as the tenant identifier and its "db" subfolder as the dump
                            // path.
                            if (!"0".equals(folder.getName())) {
                                externalDatabaseService.importDatabase(new File(folder, "db").getAbsolutePath(), folder.getName());
                            }
                        }
                    }
                } else {
                    // Without a "0" folder the given path itself is the dump, imported for the
                    // calling tenant.
                    externalDatabaseService.importDatabase(path, tenantIdentifier);
                }
            } finally {
                // isMasterTenant is evaluated again here, after the import (failed or not), to choose
                // which re-enable call to make.
                if (MultitenancyInfoService.isMasterTenant()) {
                    multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.IMPORT);
                } else {
                    // oldReason IMPORT lets the re-enable match the disable made above with the
                    // same reason.
                    SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest()
                            .setEnable(true)
                            .setOldReason(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT)
                            .setReason(MultitenancyConstants.STATE_CHANGE_REASON.IMPORT)
                            .setFailOnError(false)
                            .setTargetTenantUuids(CollectionUtils.arl(tenantIdentifier));

                    multitenancyService.setEnabledState(setEnabledRequest);
                }
            }

        } catch (Throwable t) {
            throw new ExternalDatabaseManagementException(t);
        }
    }

    /**
     * Copies the service's test result field by field into the API DTO.
     */
    private TestConnectionResultDto toDto(TestConnectionResponse response) {
        return new TestConnectionResultDto()
                .setOk(response.isOk())
                .setReason(response.getReason())
                .setProductVersion(response.getProductVersion());
    }

    /**
     * Carries the four flags that applyDatabaseSettings uses to choose an action, so a client can
     * predict UPDATE, SWITCH or MIGRATE before applying.
     */
    private CheckTargetDatabaseResponseDto toDto(CheckTargetDatabaseResponse response) {
        return new CheckTargetDatabaseResponseDto()
                .setExisting(response.isExisting())
                .setEmpty(response.isEmpty())
                .setCompatible(response.isCompatible())
                .setUpdateCredentials(response.isUpdateCredentials());
    }

    /**
     * The type is converted to the API enum. A non-empty password is replaced by "$FAKE_PASSWORD$"
     * and a null or empty one by null, so the client can tell whether a password is set without
     * seeing it; for example "secret" maps to the placeholder and "" maps to null.
     */
    private DatabaseSettingsDto toDto(DatabaseSettings info) {
        return new DatabaseSettingsDto()
                .setType(DtoHelperService.convertTo(ApiConstants.DATABASE_TYPE.class, info.getType()))
                .setDatabaseName(info.getDatabaseName())
                .setHost(info.getHost())
                .setPort(info.getPort())
                .setUsername(info.getUsername())
                .setPassword(!StringUtils.isEmpty(info.getPassword()) ? "$FAKE_PASSWORD$" : null);
    }
}
