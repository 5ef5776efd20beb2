package com.company.product.services.notification.message.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The e-mail settings jobs through the router of the running program.
 */
class MessageNotificationFacadeTest {

    private static String ok(String answer) {
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        return answer;
    }

    @Test
    void savedSettingsAreReadBackWithThePasswordHiddenUntilTheyAreReset() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        ok(admin.router("MessageNotificationManagement", "setEmailSettings", "[{\"host\":\"localhost\",\"port\":2525,\"username\":\"mailer\","
                + "\"password\":\"mail-secret\",\"from\":\"from@example.org\",\"to\":\"to@example.org\",\"connectionEncryption\":\"TLS_REQUIRED\"}]"));
        String saved = ok(admin.router("MessageNotificationManagement", "getEmailSettings", "[]"));
        assertTrue(saved.contains("{\"host\":\"localhost\",\"port\":2525,\"username\":\"mailer\",\"password\":\"$FAKE_PASSWORD$\","
                + "\"from\":\"from@example.org\",\"to\":\"to@example.org\",\"connectionEncryption\":\"TLS_REQUIRED\"},\"configured\":true"), saved);
        assertTrue(ok(admin.router("MessageNotificationManagement", "isConfigured", "[]")).contains("\"result\":true"));
        assertTrue(ok(admin.router("MessageNotificationManagement", "canResetEmailSettings", "[]")).contains("\"result\":null"));

        ok(admin.router("MessageNotificationManagement", "resetEmailSettings", "[]"));
        String reset = ok(admin.router("MessageNotificationManagement", "getEmailSettings", "[]"));
        assertTrue(reset.contains("{\"host\":null,\"port\":null,\"username\":null,\"password\":null,\"from\":null,\"to\":null,"
                + "\"connectionEncryption\":\"NONE\"},\"configured\":false"), reset);
        assertTrue(ok(admin.router("MessageNotificationManagement", "canResetEmailSettings", "[]")).contains("\"result\":\"NOT_CONFIGURED\""));
    }
}
