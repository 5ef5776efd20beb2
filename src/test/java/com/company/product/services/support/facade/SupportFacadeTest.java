/*
 * Exercises two SupportManagement flows through an administrator session's router. A support
 * bundle is created, polled until it is no longer running, found, and removed twice, the second
 * removal being refused. The logging settings are saved and then read back. The bundle steps
 * depend on each other in order, because the id for removal comes from the polled bundle.
 */
package com.company.product.services.support.facade;

import com.company.product.bootstrap.RunningProgram;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The support facade through the running program: a bundle kept here (sent nowhere) is created, listed and
 * removed; the logging settings are saved and read back.
 */
class SupportFacadeTest {

    @Test
    void aBundleKeptHereIsCreatedListedAndRemoved() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        // Every include option is off and collectSupportOption is "ALL". Creation only starts the
        // bundle, so its end result is read by polling below.
        String created = admin.router("SupportManagement", "createBundle", "[{\"target\":\"NONE\",\"description\":\"router-test bundle\","
                + "\"includeAllTenantLogs\":false,\"includeMainDatabase\":false,\"includeAllTenantDatabases\":false,"
                + "\"includeRepositoryMetadata\":false,\"collectSupportOption\":\"ALL\",\"fromUI\":false}]");
        assertTrue(created.contains("\"type\":\"rpc\""), created);
        JsonObject bundle = null;
        // Polls at most 120 times, 500 ms apart, which gives about 60 seconds. It stops once a
        // last bundle exists whose state is no longer RUNNING.
        for (int i = 0; i < 120; i++) {
            String last = admin.router("SupportManagement", "getLastSupportBundle", "[]");
            bundle = JsonParser.parseString(last).getAsJsonObject().getAsJsonObject("result");
            if (bundle != null && !"RUNNING".equals(bundle.get("state").getAsString())) {
                break;
            }
            Thread.sleep(500);
        }
        // When the loop ends by timing out, the bundle may still be null or RUNNING. These
        // assertions then fail and show what was last read.
        assertTrue(bundle != null && "router-test bundle".equals(bundle.get("description").getAsString()), String.valueOf(bundle));
        assertEquals("SUCCEEDED", bundle.get("state").getAsString(), bundle.toString());
        long id = bundle.get("id").getAsLong();

        String removed = admin.router("SupportManagement", "removeBundle", "[" + id + "]");
        assertTrue(removed.contains("\"type\":\"rpc\""), removed);
        String list = admin.router("SupportManagement", "getStateSnapshot", "[]");
        // The trailing comma keeps id 5 from being matched by an entry with id 50.
        assertFalse(list.contains("\"id\":" + id + ","), list);
        // Removing the same id again is answered with type "exception".
        String again = admin.router("SupportManagement", "removeBundle", "[" + id + "]");
        assertTrue(again.contains("\"type\":\"exception\""), again);
    }

    @Test
    void theLoggingSettingsAreSavedAndReadBack() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        // All four values are saved in one call, and each must read back unchanged.
        String saved = admin.router("SupportManagement", "setLoggingSettings", "[{\"contactEmail\":\"ops@example.invalid\","
                + "\"includeAllTenantLogs\":true,\"includeMainDatabase\":false,\"includeTenantDatabases\":true}]");
        assertTrue(saved.contains("\"type\":\"rpc\""), saved);
        String read = admin.router("SupportManagement", "getLoggingSettings", "[]");
        assertTrue(read.contains("\"contactEmail\":\"ops@example.invalid\"") && read.contains("\"includeAllTenantLogs\":true")
                && read.contains("\"includeMainDatabase\":false") && read.contains("\"includeTenantDatabases\":true"), read);
    }
}
