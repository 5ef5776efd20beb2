/*
 * Checks three stages of the shared RunningProgram's start. The first is the images the loading
 * page answered while the program was coming up. The second is the login page served to a fresh
 * session, and the third is the first-login flow that sets the administrator's credentials and
 * then demands them. All tests use the one program started for the run, so they see whatever state
 * other tests leave.
 */
package com.company.product.bootstrap;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start as the README does it: the loading page's images, the login page, and the authentication facade through the Ext Direct router.
 */
class BootstrapStartTest {

    @Test
    void theLoadingPageServesItsImagesDuringTheStart() throws Exception {
        // Collected once by RunningProgram's constructor, not fetched here. Each value is a status
        // plus Content-Type such as "200 image/png", and all ten tokens must have answered with an
        // image.
        Map<String, String> images = RunningProgram.get().loadingImages;
        assertEquals(10, images.size());
        images.forEach((token, answer) -> assertTrue(answer.startsWith("200 image/"), token + ": " + answer));
    }

    @Test
    void theLoginPageIsServedWithoutASession() throws Exception {
        // A new session carries no cookies, so the page must come without any sign-in.
        HttpResponse<String> page = RunningProgram.get().session().get("/c/login");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("type=\"password\""), page.body());
    }

    @Test
    void theFirstSignInSetsTheAdministratorsCredentialsWhichAreThenRequired() throws Exception {
        RunningProgram program = RunningProgram.get();
        // Signs in, setting the credentials through the first-login flow if no test has done so
        // yet; either way, the password is set after this line.
        RunningProgram.Session admin = program.adminSession();
        // Logging out affects only that session's cookies; the check is that the call is answered
        // as an rpc, not as an exception.
        assertTrue(admin.router("AuthenticationManagement", "logoutCurrentUser", "[]").contains("\"type\":\"rpc\""));

        RunningProgram.Session other = program.session();
        String wrong = other.router("AuthenticationManagement", "login", "[\"admin\",\"not-the-password\",false]");
        assertFalse(wrong.contains("\"result\":\"OK\""), wrong);
        // The empty sign-in that opened the first-login flow must now be refused, since the
        // credentials are set.
        String noName = other.router("AuthenticationManagement", "login", "[null,null,false]");
        assertFalse(noName.contains("\"result\":\"OK\""), noName);
        String right = other.router("AuthenticationManagement", "login", "[\"admin\",\"" + RunningProgram.ADMIN_PASSWORD + "\",false]");
        assertTrue(right.contains("\"result\":\"OK\""), right);
    }
}
