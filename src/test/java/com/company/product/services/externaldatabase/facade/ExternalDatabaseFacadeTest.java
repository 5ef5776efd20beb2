/*
 * Calls the ExternalDatabaseManagement router of the running program as an admin and checks the
 * JSON text it answers by plain substring matches, without parsing it.
 */
package com.company.product.services.externaldatabase.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The external database facade through the running program: the embedded database answers, no switch is under
 * way, and the external database is refused without a licence.
 */
class ExternalDatabaseFacadeTest {

    @Test
    void theEmbeddedDatabaseAnswersAndNoSwitchIsUnderWay() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        // An empty argument array; the answer must carry result true for the database the program
        // is connected to now.
        String connection = admin.router("ExternalDatabaseManagement", "checkDatabaseConnection", "[]");
        assertTrue(connection.contains("\"result\":true"), connection);
        String state = admin.router("ExternalDatabaseManagement", "getState", "[]");
        // ABSENT is the state expected while no switch to another database has been started.
        assertTrue(state.contains("\"state\":\"ABSENT\""), state);
    }

    @Test
    void testingAConnectionToAnExternalDatabaseIsRefusedByTheLicence() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        // The assertion expects a FeatureNotLicensed refusal, so the connection details only need
        // to form a well-shaped request.
        String test = admin.router("ExternalDatabaseManagement", "testConnection",
                "[{\"type\":\"POSTGRESQL\",\"host\":\"localhost\",\"port\":1,\"databaseName\":\"none\",\"username\":\"u\",\"password\":\"p\"}]");
        assertRefused(test, "FeatureNotLicensed");
    }
}
