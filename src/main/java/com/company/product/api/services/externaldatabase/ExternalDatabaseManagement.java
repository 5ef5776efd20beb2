/*
 * Declares how the product's data moves to another database: test a connection, check a target,
 * apply or read the settings, import a dump, and read the state of a switch or migration.
 * checkDatabaseConnection and getState declare no checked exception. The other calls throw
 * ExternalDatabaseManagementException.
 */
package com.company.product.api.services.externaldatabase;

import com.company.product.api.services.externaldatabase.dto.CheckTargetDatabaseRequestDto;
import com.company.product.api.services.externaldatabase.dto.CheckTargetDatabaseResponseDto;
import com.company.product.api.services.externaldatabase.dto.DatabaseSettingsDto;
import com.company.product.api.services.externaldatabase.dto.SwitchDatabaseStateDto;
import com.company.product.api.services.externaldatabase.dto.TestConnectionRequestDto;
import com.company.product.api.services.externaldatabase.dto.TestConnectionResultDto;

/**
 * Remoting API of the ExternalDatabaseManagement action; ExternalDatabaseFacade implements it.
 */
public interface ExternalDatabaseManagement {

    boolean checkDatabaseConnection();

    TestConnectionResultDto testConnection(TestConnectionRequestDto request) throws ExternalDatabaseManagementException;

    /**
     * Returns the switch or migration type, one of ABSENT, RUNNING, FAILED or SUCCEEDED as the
     * state, a progress value and a failure reason.
     */
    SwitchDatabaseStateDto getState();

    void logOutAllUser() throws ExternalDatabaseManagementException;

    CheckTargetDatabaseResponseDto checkTargetDatabase(CheckTargetDatabaseRequestDto call) throws ExternalDatabaseManagementException;

    void applyDatabaseSettings(DatabaseSettingsDto dto) throws ExternalDatabaseManagementException;

    DatabaseSettingsDto getDatabaseSettings() throws ExternalDatabaseManagementException;

    void importDatabaseFromDump(String path) throws ExternalDatabaseManagementException;
}
