/*
 * Calls the AutoUpdateManagement and ProductQualifiedLeadManagement jobs through call and checks
 * each JSON answer by substring. With no update server named, the state must read ABSENT with
 * updating state NONE and the lead configuration result is null. A button marked as auto-opened is
 * not kept.
 */
package com.company.product.services.autoupdate.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs that reach the update server, through the running program, which names no update server: the automatic
 * update stands behind the licence and its server check refuses, and no product-qualified-lead button is offered.
 */
class AutoUpdateFacadeTest {

    @Test
    void theUpdateCheckIsRefusedByTheLicenceAndTheServerCheckFindsNoServer() throws Exception {
        assertRefused(call("AutoUpdateManagement", "checkUpdate", "[]"), "FeatureNotLicensed");
        assertRefused(call("AutoUpdateManagement", "checkOnlineSourceHandshake", "[]"), "Target host is not specified");
        String state = call("AutoUpdateManagement", "getState", "[]");
        // State and updating state are matched as one adjacent text, so their order in the JSON
        // matters.
        assertTrue(state.contains("\"state\":\"ABSENT\",\"updatingState\":\"NONE\""), state);
    }

    @Test
    void withoutTheUpdateServerNoLeadButtonIsOfferedOrRemembered() throws Exception {
        String config = call("ProductQualifiedLeadManagement", "getProductQualifiedLeadConfig", "[]");
        assertTrue(config.contains("\"type\":\"rpc\"") && config.contains("\"result\":null"), config);
        // The mark is sent first, so the empty list read back shows it was dropped and not merely
        // never sent.
        call("ProductQualifiedLeadManagement", "setAutoOpenAlready", "[\"lead-button-a\"]");
        String buttons = call("ProductQualifiedLeadManagement", "getButtonsAutoOpenAlready", "[]");
        assertTrue(buttons.contains("\"result\":[]"), buttons);
    }
}
