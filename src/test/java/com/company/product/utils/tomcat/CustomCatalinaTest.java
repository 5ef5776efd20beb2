/*
 * Posts an anonymous CHECK_FREE_SPACE request to /c/openApi on the running program. It then
 * expects the login page to still answer 200, and the licensing state snapshot, read through an
 * admin session, to still hold "installed":false.
 */
package com.company.product.utils.tomcat;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web application through the running program.
 */
class CustomCatalinaTest {

    @Test
    void aFreeSpaceCheckLeavesTheInstalledApplicationRunning() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        RunningProgram.Session anonymous = RunningProgram.get().session();
        assertEquals(200, anonymous.post("/c/openApi", "application/x-www-form-urlencoded", "requestType=CHECK_FREE_SPACE").statusCode());
        assertEquals(200, anonymous.get("/c/login").statusCode());
        String state = admin.router("LicensingManagement", "getStateSnapshot", "[]");
        // The snapshot is passed as the failure message, so a failed check prints the whole state.
        assertTrue(state.contains("\"installed\":false"), state);
    }
}
