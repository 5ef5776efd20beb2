/*
 * Runs the e-mail settings calls through the program's router and checks each answer as JSON text;
 * the ok helper asserts that an answer is a normal rpc answer and then passes it on. The first
 * test saves settings, reads them back and then resets them, so its order matters. The second test
 * starts a one-connection SMTP receiver on a loopback port in another thread. It then asks the
 * program to send a test mail there and checks the message text that receiveOneMail collected.
 */
package com.company.product.services.notification.message.facade;

import com.company.product.bootstrap.RunningProgram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The e-mail settings jobs through the router of the running program.
 */
class MessageNotificationFacadeTest {

    /**
     * An answer of type rpc is a normal result; anything else, such as a refusal, fails the test
     * with the answer as its message.
     */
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
        // The password reads back as a fixed mask and never as the saved text, while the other
        // fields come back as saved and configured is true.
        assertTrue(saved.contains("{\"host\":\"localhost\",\"port\":2525,\"username\":\"mailer\",\"password\":\"$FAKE_PASSWORD$\","
                + "\"from\":\"from@example.org\",\"to\":\"to@example.org\",\"connectionEncryption\":\"TLS_REQUIRED\"},\"configured\":true"), saved);
        assertTrue(ok(admin.router("MessageNotificationManagement", "isConfigured", "[]")).contains("\"result\":true"));
        // canResetEmailSettings answers null while settings exist and NOT_CONFIGURED once they
        // have been reset.
        assertTrue(ok(admin.router("MessageNotificationManagement", "canResetEmailSettings", "[]")).contains("\"result\":null"));

        ok(admin.router("MessageNotificationManagement", "resetEmailSettings", "[]"));
        String reset = ok(admin.router("MessageNotificationManagement", "getEmailSettings", "[]"));
        // After the reset every field is null except the encryption, which falls back to NONE, and
        // configured is false.
        assertTrue(reset.contains("{\"host\":null,\"port\":null,\"username\":null,\"password\":null,\"from\":null,\"to\":null,"
                + "\"connectionEncryption\":\"NONE\"},\"configured\":false"), reset);
        assertTrue(ok(admin.router("MessageNotificationManagement", "canResetEmailSettings", "[]")).contains("\"result\":\"NOT_CONFIGURED\""));
    }

    @Test
    void theTestEmailCarriesTheProductLogoToTheMailServer() throws Exception {
        // Port 0 with a backlog of 1 on the loopback address gives a free port that only this
        // machine can reach. The server stays open until the mail has been read.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The receiver must answer while the call below waits for its result, so it runs on a
            // pool thread and its text is collected through the future.
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveOneMail(server));
            // An empty user name and password with NONE encryption are sent, since the receiver
            // asks for no login and no TLS.
            String answer = ok(RunningProgram.call("MessageNotificationManagement", "sendTestEmail", "[{\"host\":\"127.0.0.1\",\"port\":"
                    + server.getLocalPort() + ",\"username\":\"\",\"password\":\"\",\"from\":\"from@example.org\",\"to\":\"to@example.org\","
                    + "\"connectionEncryption\":\"NONE\"}]"));
            assertTrue(answer.contains("{\"success\":true"), answer);
            // This waits at most 30 seconds for the receiver; a timeout or a failure in the
            // receiver makes get throw and fails the test.
            String data = mail.get(30, TimeUnit.SECONDS);
            // The logo travels as a PNG part with a Content-ID, which is how a MIME body can refer
            // to an embedded image.
            assertTrue(data.contains("Content-Type: image/png") && data.contains("Content-ID: <"), data);
        }
    }

    /** Answers one SMTP session, accepting every command; the message's data. */
    private static String receiveOneMail(ServerSocket server) {
        // Only one connection is accepted, and the try closes the socket and the reader however
        // the session ends.
        try (Socket socket = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
            OutputStream out = socket.getOutputStream();
            // An SMTP client waits for the server's 220 greeting before it sends its first
            // command.
            out.write("220 localhost\r\n".getBytes(StandardCharsets.US_ASCII));
            StringBuilder data = new StringBuilder();
            // Every command gets 250 OK, so the greeting, the sender, the recipients and any other
            // command are accepted until QUIT or the end of the stream.
            for (String line = in.readLine(); line != null && !line.equalsIgnoreCase("QUIT"); line = in.readLine()) {
                if (line.equalsIgnoreCase("DATA")) {
                    out.write("354 go on\r\n".getBytes(StandardCharsets.US_ASCII));
                    // After 354 the client sends the message lines up to a line holding only a
                    // dot. They are kept with line breaks, and the dot line itself is not kept.
                    for (String text = in.readLine(); text != null && !text.equals("."); text = in.readLine()) {
                        data.append(text).append('\n');
                    }
                }
                // Because this runs after the inner loop, the same 250 OK also confirms DATA once
                // its lines have ended.
                out.write("250 OK\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            // 221 ends the session; it is written even when the stream ended without QUIT.
            out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
            return data.toString();
        } catch (IOException e) {
            // The exception is rethrown unchecked so the method can serve as the supplier for
            // supplyAsync; mail.get then throws it wrapped in an ExecutionException.
            throw new UncheckedIOException(e);
        }
    }
}
