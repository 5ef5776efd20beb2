package com.company.product.services.util.maintenance.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The system migration (maintenance) facade through the running program.
 */
class MaintenanceFacadeTest {

    @Test
    void withNoExportOrImportBothStatesAreAbsentAndTheExportSizeIsEstimated() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String export = admin.router("MaintenanceManagement", "getExportState", "[]");
        assertTrue(export.contains("\"state\":\"ABSENT\""), export);
        String imports = admin.router("MaintenanceManagement", "getImportState", "[]");
        assertTrue(imports.contains("\"state\":\"ABSENT\"") && imports.contains("\"fileName\":null"), imports);
        String estimate = admin.router("MaintenanceManagement", "estimateExportSize", "[]");
        assertTrue(estimate.matches(".*\"size\":[1-9][0-9]*.*"), estimate);
    }

    @Test
    void anExportOfTheProgramCompletesAndIsDismissed() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String export = admin.router("MaintenanceManagement", "createExportBundle", "[{\"async\":false,\"target\":\"NONE\"}]");
        assertTrue(export.contains("\"type\":\"rpc\""), export);
        String state = admin.router("MaintenanceManagement", "getExportState", "[]");
        assertTrue(state.contains("\"state\":\"SUCCEEDED\""), state);
        admin.router("MaintenanceManagement", "dismissExport", "[]");
        state = admin.router("MaintenanceManagement", "getExportState", "[]");
        assertTrue(state.contains("\"state\":\"ABSENT\""), state);
    }

    @Test
    void anExportWithoutTargetAndAnImportWithoutBundleAreRefused() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String export = admin.router("MaintenanceManagement", "createExportBundle", "[{\"async\":false}]");
        assertRefused(export, " is empty.");
        String imports = admin.router("MaintenanceManagement", "startImport", "[{\"resetCustomState\":false}]");
        assertRefused(imports, "MaintenanceServiceException");
        String matched = admin.router("MaintenanceManagement", "isMatchedPassword", "[424242]");
        assertTrue(matched.contains("\"result\":false"), matched);
        String state = admin.router("MaintenanceManagement", "getExportState", "[]");
        assertTrue(state.contains("\"state\":\"ABSENT\""), state);
    }
}
