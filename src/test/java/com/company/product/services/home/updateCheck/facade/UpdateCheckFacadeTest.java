/*
 * Sends a version only JSON string, with no signature, to both update check reading jobs as an
 * admin and expects each to answer with an rpc message whose result is null.
 */
package com.company.product.services.home.updateCheck.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update check facade through the running program, with no call to the update server: content that carries no
 * valid signature is not read, and reading and storing it gives nothing either.
 */
class UpdateCheckFacadeTest {

    @Test
    void unsignedUpdateContentIsNotRead() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        // The argument is a JSON array holding one string, which is itself escaped JSON with only
        // a version field.
        String read = admin.router("UpdateCheckManagement", "readProductUpdateCheckContent", "[\"{\\\"version\\\":\\\"99.0\\\"}\"]");
        assertTrue(read.contains("\"type\":\"rpc\"") && read.contains("\"result\":null"), read);
        // Storing takes the same refusal path: the result is null as well.
        String stored = admin.router("UpdateCheckManagement", "readAndStoreProductUpdateCheckContent", "[\"{\\\"version\\\":\\\"99.0\\\"}\"]");
        assertTrue(stored.contains("\"type\":\"rpc\"") && stored.contains("\"result\":null"), stored);
    }
}
