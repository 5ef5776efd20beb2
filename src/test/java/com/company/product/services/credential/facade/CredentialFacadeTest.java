package com.company.product.services.credential.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The credential jobs through the router of the running program.
 */
class CredentialFacadeTest {

    private static String ok(String answer) {
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        return answer;
    }

    private static String create(RunningProgram.Session admin, String username) throws Exception {
        String answer = ok(admin.router("CredentialManagement", "createOrUpdate",
                "[{\"type\":\"PASSWORD\",\"username\":\"" + username + "\",\"password\":\"secret\",\"description\":\"first\"},null]"));
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(answer);
        assertTrue(id.find(), answer);
        return id.group(1);
    }

    private static String uploadKey(RunningProgram.Session admin, String username, String keyPassword) throws Exception {
        StringBuilder body = new StringBuilder();
        String[][] fields = {{"extAction", "CredentialManagement"}, {"extMethod", "createOrUpdate"}, {"extTID", "2"}, {"extUpload", "true"},
                {"type", "PRIVATE_KEY"}, {"username", username}, {"keyPassword", keyPassword}};
        for (String[] field : fields) {
            if (field[1] != null) {
                body.append("--form\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
            }
        }
        body.append("--form\r\nContent-Disposition: form-data; name=\"privateKeyFile\"; filename=\"id_rsa\"\r\n\r\n")
                .append("-----BEGIN PRIVATE KEY-----\nMC4CAQAwBQYDK2VwBCIEIA==\n-----END PRIVATE KEY-----\n\r\n--form--\r\n");
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(ok(admin.post("/c/router", "multipart/form-data; boundary=form", body.toString()).body()));
        assertTrue(id.find());
        return id.group(1);
    }

    @Test
    void aCreatedCredentialIsListedWithItsSecretHidden() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String id = create(admin, "listed-user");
        String list = ok(admin.router("CredentialManagement", "list", "[null]"));
        assertTrue(list.contains("\"id\":" + id + ",\"type\":\"PASSWORD\",\"username\":\"listed-user\",\"password\":\"$FAKE_PASSWORD$\""), list);
        assertFalse(list.contains("secret"), list);
    }

    @Test
    void anUpdateThatSendsThePlaceholderBackChangesTheRestOnly() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String id = create(admin, "updated-user");
        ok(admin.router("CredentialManagement", "createOrUpdate", "[{\"id\":" + id + ",\"type\":\"PASSWORD\",\"username\":\"updated-user\","
                + "\"password\":\"$FAKE_PASSWORD$\",\"description\":\"second\"},null]"));
        String list = ok(admin.router("CredentialManagement", "list", "[null]"));
        assertTrue(list.contains("\"username\":\"updated-user\",\"password\":\"$FAKE_PASSWORD$\"") && list.contains("\"description\":\"second\""), list);
    }

    @Test
    void anUnusedCredentialCanBeRemovedAndLeavesTheList() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String id = create(admin, "removed-user");
        assertTrue(ok(admin.router("CredentialManagement", "canRemove", "[" + id + "]")).contains("\"blockingItems\":[]"));
        ok(admin.router("CredentialManagement", "remove", "[" + id + "]"));
        assertFalse(ok(admin.router("CredentialManagement", "list", "[null]")).contains("\"username\":\"removed-user\""));
        String invalid = admin.router("CredentialManagement", "remove", "[0]");
        assertRefused(invalid, " is required.");
    }

    @Test
    void aNewPrivateKeyCredentialWithAnUploadedKeyFileIsCreated() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        uploadKey(admin, "uploaded-key-user", null);
        assertTrue(ok(admin.router("CredentialManagement", "list", "[null]")).contains("\"username\":\"uploaded-key-user\""));
    }

    @Test
    void aKeyPasswordGivenOnCreateOrOnUpdateIsStored() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        uploadKey(admin, "key-password-user", "key-secret");
        String id = uploadKey(admin, "later-key-password-user", null);
        ok(admin.router("CredentialManagement", "createOrUpdate", "[{\"id\":" + id + ",\"type\":\"PRIVATE_KEY\",\"username\":\"later-key-password-user\","
                + "\"keyPassword\":\"key-secret\"},null]"));
        String list = ok(admin.router("CredentialManagement", "list", "[null]"));
        for (String username : new String[]{"key-password-user", "later-key-password-user"}) {
            assertTrue(list.contains("\"username\":\"" + username + "\",\"password\":\"$FAKE_PASSWORD$\",\"privateKey\":null,"
                    + "\"privateKeyFileName\":\"id_rsa\",\"keyPassword\":\"$FAKE_PASSWORD$\""), list);
        }
        assertFalse(list.contains("key-secret"), list);
    }

    @Test
    void aNewPrivateKeyCredentialWithoutAKeyFileIsRefused() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String answer = admin.router("CredentialManagement", "createOrUpdate", "[{\"type\":\"PRIVATE_KEY\",\"username\":\"key-user\"},null]");
        assertRefused(answer, " is empty.");
        assertFalse(ok(admin.router("CredentialManagement", "list", "[null]")).contains("\"username\":\"key-user\""));
    }
}
