package com.company.product.services.tape.device.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The TapeDeviceManagement jobs through the running program's router. No tape device can be reached in
 * this start (they sit behind a transporter): the lists are empty, an unknown device is refused.
 */
class TapeDeviceFacadeTest {

    private static String call(String method, String data) throws Exception {
        return RunningProgram.get().adminSession().router("TapeDeviceManagement", method, data);
    }

    @Test
    void noDeviceIsListedOnANewProgram() throws Exception {
        String list = call("listBasicInfoDevices", "[null]");
        assertTrue(list.contains("\"result\":[]"), list);
    }

    @Test
    void noDeviceIsGivenOnANewProgram() throws Exception {
        String list = call("getDevices", "[null]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
    }

    @Test
    void theInfoOfAnUnknownDeviceIsRefused() throws Exception {
        String refused = call("getDeviceInfo", "[999]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains("The item is not found."), refused);
    }

    @Test
    void attachingADeviceNeedsALicence() throws Exception {
        String refused = call("attachDevice", "[\"x\"]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains("FeatureNotLicensed"), refused);
    }
}
