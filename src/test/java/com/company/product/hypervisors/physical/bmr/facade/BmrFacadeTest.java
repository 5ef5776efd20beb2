/*
 * Drives one bare-metal recovery session through create, status, remove and status again, all by
 * router calls.
 */
package com.company.product.hypervisors.physical.bmr.facade;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The BmrManagement jobs through the running program's router: a bare-metal recovery session is made with the
 * emulated transporter that the machine to recover runs at 127.0.0.1, and removed.
 */
class BmrFacadeTest {

    @Test
    void aRecoverySessionIsMadeWithTheTransporterOfTheMachineAndRemoved() throws Exception {
        // The master password is sent Base64 encoded inside the session JSON.
        String password = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
        String session = "[{\"sessionUuid\":\"bmr-session\",\"host\":\"bmr-machine\",\"ipAddress\":\"127.0.0.1\",\"masterPassword\":\"" + password + "\"}]";
        String created = call("BmrManagement", "createRecoverySession", session);
        assertTrue(created.contains("\"result\":\"bmr-session\""), created);
        String status = call("BmrManagement", "getRecoveryStatus", session);
        assertTrue(status.contains("\"state\":\"CREATED\""), status);
        // Removal is followed by the same status call, which must answer FAILED with "session not
        // exists" rather than an error.
        call("BmrManagement", "removeRecoverySession", "[\"bmr-session\"]");
        String removed = call("BmrManagement", "getRecoveryStatus", session);
        assertTrue(removed.contains("\"state\":\"FAILED\"") && removed.contains("session not exists"), removed);
    }
}
