/*
 * Each test opens an admin session on the running program and sends ExpertLocalizationManagement
 * calls through its router with a JSON argument array. The answers come back as strings, and the
 * tests check them for fragments. The identifier returned by the save call links the later state,
 * info and delete calls.
 */
package com.company.product.services.util.expert.localization.facade;

import com.company.product.bootstrap.RunningProgram;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The expert localization facade through the running program: a module is created, listed, read and deleted; a
 * module for an unknown locale is refused.
 */
class ExpertLocalizationFacadeTest {

    @Test
    void aModuleIsCreatedListedAndDeleted() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String saved = admin.router("ExpertLocalizationManagement", "saveLocalizationModule",
                "[{\"displayName\":\"Deutsch (Test)\",\"name\":\"router-test\",\"locale\":\"de_DE\",\"description\":\"d\",\"copyright\":\"c\"}]");
        // The save answer carries the new module's identifier as its result string; Gson parses it
        // out, and every later call uses it.
        String identifier = JsonParser.parseString(saved).getAsJsonObject().get("result").getAsString();
        String state = admin.router("ExpertLocalizationManagement", "getState", "[]");
        // The state must list the module under that identifier with its display name.
        assertTrue(state.contains("\"identifier\":\"" + identifier + "\"") && state.contains("\"displayName\":\"Deutsch (Test)\""), state);
        String info = admin.router("ExpertLocalizationManagement", "getLocalizationModuleInfo", "[\"" + identifier + "\"]");
        // The module info only has to come back as an rpc reply.
        assertTrue(info.contains("\"type\":\"rpc\""), info);

        String deleted = admin.router("ExpertLocalizationManagement", "deleteLocalizationModule", "[\"" + identifier + "\"]");
        assertTrue(deleted.contains("\"type\":\"rpc\""), deleted);
        String after = admin.router("ExpertLocalizationManagement", "getState", "[]");
        // After deletion the identifier must be gone from the state.
        assertFalse(after.contains(identifier), after);
    }

    @Test
    void aModuleForAnUnknownLocaleIsRefused() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String saved = admin.router("ExpertLocalizationManagement", "saveLocalizationModule",
                "[{\"displayName\":\"Nowhere\",\"name\":\"nowhere\",\"locale\":\"xx_QQ\"}]");
        // The save for locale xx_QQ is refused, and the refusal names the locale.
        assertRefused(saved, "xx_QQ");
        String current = admin.router("ExpertLocalizationManagement", "getCurrentLocalizationIdentifier", "[]");
        // After the refusal, a current localization identifier is still returned and is not null.
        assertTrue(current.contains("\"type\":\"rpc\"") && !current.contains("\"result\":null"), current);
    }
}
