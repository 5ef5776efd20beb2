/*
 * Calls the TapeDeviceManagement jobs through the static call helper of the running program's
 * router, one check per test, with no shared state. The tests expect no device to exist and no
 * licence for attaching one.
 */
package com.company.product.services.tape.device.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The TapeDeviceManagement jobs through the running program's router. No tape device can be reached in
 * this start (they sit behind a transporter): the lists are empty, an unknown device is refused.
 */
class TapeDeviceFacadeTest {

    @Test
    void noDeviceIsListedOnANewProgram() throws Exception {
        // This job answers with a plain array, unlike getDevices below, which answers with a page
        // of data and total.
        String list = call("TapeDeviceManagement", "listBasicInfoDevices", "[null]");
        assertTrue(list.contains("\"result\":[]"), list);
    }

    @Test
    void noDeviceIsGivenOnANewProgram() throws Exception {
        String list = call("TapeDeviceManagement", "getDevices", "[null]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
    }

    @Test
    void theInfoOfAnUnknownDeviceIsRefused() throws Exception {
        String refused = call("TapeDeviceManagement", "getDeviceInfo", "[999]");
        // Id 999 names no device, so its info is refused with the not-found message.
        assertRefused(refused, "The item is not found.");
    }

    @Test
    void attachingADeviceNeedsALicence() throws Exception {
        // Even an argument that names no device gets the licence refusal.
        String refused = call("TapeDeviceManagement", "attachDevice", "[\"x\"]");
        assertRefused(refused, "FeatureNotLicensed");
    }
}
