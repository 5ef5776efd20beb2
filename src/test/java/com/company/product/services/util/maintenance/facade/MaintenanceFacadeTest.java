package com.company.product.services.util.maintenance.facade;

import com.company.product.bootstrap.RunningProgram;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    void aProtectedExportWithoutItsCredentialFailsAndIsDismissed() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String export = admin.router("MaintenanceManagement", "createExportBundle",
                "[{\"async\":false,\"target\":\"NONE\",\"protectionPasswordId\":424242}]");
        assertRefused(export, "\"method\":\"createExportBundle\"");
        String state = admin.router("MaintenanceManagement", "getExportState", "[]");
        assertTrue(state.contains("\"state\":\"FAILED\""), state);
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

    @Test
    void anImportWithAWrongProtectionPasswordFailsAndCanBeDismissed() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String credential = admin.router("CredentialManagement", "createOrUpdate",
                "[{\"type\":\"PASSWORD\",\"username\":\"import-protection\",\"password\":\"wrong\"},null]");
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(credential);
        assertTrue(id.find(), credential);
        // salt and IV, then 20 bytes: no whole number of AES blocks, so no password decrypts them
        String upload = "--form\r\nContent-Disposition: form-data; name=\"extAction\"\r\n\r\nMaintenanceManagement\r\n"
                + "--form\r\nContent-Disposition: form-data; name=\"extMethod\"\r\n\r\ncheckAndUploadExportBundle\r\n"
                + "--form\r\nContent-Disposition: form-data; name=\"extTID\"\r\n\r\n2\r\n"
                + "--form\r\nContent-Disposition: form-data; name=\"extUpload\"\r\n\r\ntrue\r\n"
                + "--form\r\nContent-Disposition: form-data; name=\"file\"; filename=\"bundle.zip\"\r\n\r\n"
                + "0123456789abcdef0123456789abcdefnot an export bundle\r\n--form--\r\n";
        String attached = admin.post("/c/router", "multipart/form-data; boundary=form", upload).body();
        assertTrue(attached.contains("\"result\":true"), attached);

        String started = admin.router("MaintenanceManagement", "startImport",
                "[{\"resetCustomState\":false,\"protectionPasswordId\":" + id.group(1) + "}]");
        assertRefused(started, "\"method\":\"startImport\"");
        String state = admin.router("MaintenanceManagement", "getImportState", "[]");
        assertTrue(state.contains("\"state\":\"FAILED\""), state);
        String dismissed = admin.router("MaintenanceManagement", "dismissImport", "[]");
        assertTrue(dismissed.contains("\"type\":\"rpc\""), dismissed);
        state = admin.router("MaintenanceManagement", "getImportState", "[]");
        assertTrue(state.contains("\"state\":\"ABSENT\""), state);
    }
}
