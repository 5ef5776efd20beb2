/*
 * Asks the running program, through an admin session, for the SNMP traps MIB and checks that the
 * download reads as a MIB module.
 */
package com.company.product.services.util.expert.snmp.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SNMP integration facade through the running program: the traps MIB is sent as the download.
 */
class ExpertSnmpIntegrationFacadeTest {

    @Test
    void theTrapsMibIsDownloadedWithTheEventTrapAndItsFields() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String mib = admin.router("ExpertSnmpIntegrationManagement", "downloadTrapsMib", "[]");
        // The text must hold a module header, a notification type and the expected enterprise and
        // event-field object identifiers.
        assertTrue(mib.contains("DEFINITIONS ::= BEGIN") && mib.contains("NOTIFICATION-TYPE")
                && mib.contains("{ enterprises 99999 }") && mib.contains("{ directorEventFields 21 }"), mib);
    }
}
