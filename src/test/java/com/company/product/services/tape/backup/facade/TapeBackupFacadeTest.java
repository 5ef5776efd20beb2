/*
 * Calls the TapeBackupManagement and TapeCartridgeManagement jobs through the static call helper
 * of the running program's router. With no tape device attached, every list is an empty page and
 * every lookup by id is refused as not found. A cartridge scan is refused for lack of a licence.
 * The tests share no state.
 */
package com.company.product.services.tape.backup.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tape facades (TapeBackupManagement, TapeCartridgeManagement) through the running program's router. A tape
 * device is attached only with a licence: no cartridge and no backup on tape is known, and cartridges are managed
 * only with the licence.
 */
class TapeBackupFacadeTest {

    @Test
    void noBackupIsOnTapeWithoutATapeDevice() throws Exception {
        // An empty criteria list gives the empty page with total 0.
        String backups = call("TapeBackupManagement", "getBackupObjects", "[{\"filter\":{\"criteria\":[]}}]");
        assertTrue(backups.contains("\"result\":{\"data\":[],\"total\":0}"), backups);
        // an OR group of count criteria only
        backups = call("TapeBackupManagement", "getBackupObjects", "[{\"filter\":{\"criteria\":[{\"type\":\"OR\",\"criteria\":["
                + "{\"name\":\"TAPE_CARTRIDGE_COUNT\",\"type\":\"GT\",\"value\":\"1\"},{\"name\":\"SAVEPOINT_COUNT\",\"type\":\"GT\",\"value\":\"1\"}]}]}}]");
        assertTrue(backups.contains("\"result\":{\"data\":[],\"total\":0}"), backups);
        // Id 999 names no backup object, so the lookup is refused with the not-found message.
        assertRefused(call("TapeBackupManagement", "getBackupObject", "[999]"), "The item is not found.");
        // Savepoints of the same unknown backup object are refused the same way.
        assertRefused(call("TapeBackupManagement", "getSavepoints", "[{\"targetVid\":\"BACKUP_OBJECT-999\",\"filter\":{}}]"), "The item is not found.");
    }

    @Test
    void noCartridgeIsKnownAndManagingCartridgesNeedsALicence() throws Exception {
        String cartridges = call("TapeCartridgeManagement", "getCartridges", "[{}]");
        // The cartridge answer also reports zero tape devices.
        assertTrue(cartridges.contains("\"result\":{\"items\":[],\"total\":0,\"countTapeDevices\":0}"), cartridges);
        // The scan is refused with the licence message even though it is given cartridge ids.
        assertRefused(call("TapeCartridgeManagement", "scan", "[[1,2]]"), "FeatureNotLicensed");
    }
}
