package com.company.product.services.certificate.facade;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The certificate jobs through the router of the running program.
 */
class CertificateFacadeTest {

    private static String ok(String answer) {
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        return answer;
    }

    private static String generate(RunningProgram.Session admin, String name) throws Exception {
        String answer = ok(admin.router("CertificateManagement", "generate", "[{\"name\":\"" + name + "\",\"description\":\"generated\"}]"));
        Matcher pfx = Pattern.compile("\"result\":\"([^\"]+)\"").matcher(answer);
        assertTrue(pfx.find() && Base64.getDecoder().decode(pfx.group(1).replace("\\u003d", "=")).length > 0, answer);
        String list = ok(admin.router("CertificateManagement", "list", "[null]"));
        Matcher id = Pattern.compile("\"id\":(\\d+),\"name\":\"" + name + "\",\"password\":\"\\$FAKE_PASSWORD\\$\"").matcher(list);
        assertTrue(id.find(), list);
        return id.group(1);
    }

    @Test
    void aGeneratedCertificateIsStoredAndListedWithItsPasswordHidden() throws Exception {
        generate(RunningProgram.get().adminSession(), "generated-cert");
    }

    @Test
    void anUnusedCertificateCanBeRemovedAndLeavesTheList() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String id = generate(admin, "removed-cert");
        assertTrue(ok(admin.router("CertificateManagement", "canRemove", "[" + id + "]")).contains("\"blockingItems\":[]"));
        ok(admin.router("CertificateManagement", "remove", "[" + id + "]"));
        assertFalse(ok(admin.router("CertificateManagement", "list", "[null]")).contains("\"name\":\"removed-cert\""));
    }

    @Test
    void aNewCertificateWithoutAFileIsRefused() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String answer = admin.router("CertificateManagement", "createOrUpdate", "[{\"name\":\"no-file-cert\"},null]");
        assertRefused(answer, " is empty.");
        assertFalse(ok(admin.router("CertificateManagement", "list", "[null]")).contains("\"name\":\"no-file-cert\""));
    }
}
