/*
 * Calls ExchangeRecoveryManagement through the running program against its emulated engine. list
 * must return mailboxes named MAILBOX 0 up to at least MAILBOX 4, and recover must be refused with
 * the emulation-mode message.
 */
package com.company.product.services.rts.exchange.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Exchange recovery through the running program's router: in non-production mode the emulator profile
 * serves the program's emulated Exchange engine (ExchangeServiceEmul).
 */
class ExchangeRecoveryFacadeTest {

    @Test
    void theEmulatedEngineListsTheMailboxesOfADatabaseAndRefusesToRecover() throws Exception {
        // The checks depend only on the mailbox names the emulator returns.
        String mailboxes = RunningProgram.call("ExchangeRecoveryManagement", "list", "[\"session\",\"database\"]");
        assertTrue(mailboxes.contains("\"name\":\"MAILBOX 0\"") && mailboxes.contains("\"name\":\"MAILBOX 4\""), mailboxes);
        assertRefused(RunningProgram.call("ExchangeRecoveryManagement", "recover", "[{}]"), "Not possible in emulation mode");
    }
}
