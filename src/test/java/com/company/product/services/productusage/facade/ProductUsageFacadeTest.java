/*
 * Calls the live chat and usage bundle facades through RunningProgram.call as the administrator.
 */
package com.company.product.services.productusage.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The usage jobs through the running program: live chat is on by default and a started chat session is taken;
 * the usage bundle is for the program's own account, so the administrator is refused.
 */
class ProductUsageFacadeTest {

    @Test
    void liveChatIsOnAndAStartedSessionIsTaken() throws Exception {
        // Live chat answers true without any setting being made first.
        String enabled = call("LiveChatManagement", "isEnabledForMasterTenant", "[]");
        assertTrue(enabled.contains("\"result\":true"), enabled);
        // Starting a session takes no arguments and needs only a normal rpc answer.
        String started = call("LiveChatManagement", "liveChatSessionStarted", "[]");
        assertTrue(started.contains("\"type\":\"rpc\""), started);
    }

    @Test
    void theUsageBundleIsRefusedToTheAdministrator() throws Exception {
        // Both bundle calls refuse the administrator with Access is denied.
        assertRefused(call("ProductUsageManagement", "createEncodedProductUsageBundle", "[]"), "Access is denied");
        assertRefused(call("ProductUsageManagement", "markSendProductUsageBundleCompleted", "[]"), "Access is denied");
    }
}
