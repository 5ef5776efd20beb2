package com.company.product.services.sslcertificate.facade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;

import com.company.product.bootstrap.RunningProgram;
import com.company.product.utils.certificate.CertificateUtils;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The web server's certificate through the running program: an uploaded key and certificate are installed, and the
 * program goes on serving HTTPS with them.
 */
class SSLCertificateFacadeTest {

    /**
     * Uploads the (text) files as the page's form does, with the queue certificate type unless null, signed in as
     * the administrator; the router's answer.
     */
    private static String upload(String action, String method, String queueType, Path... files) throws Exception {
        StringBuilder body = new StringBuilder();
        String[][] fields = {{"extAction", action}, {"extMethod", method}, {"extTID", "2"}, {"extType", "rpc"}, {"extUpload", "true"},
                {"queueCertificateType", queueType}};
        for (String[] field : fields) {
            if (field[1] != null) body.append("--form\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        for (Path file : files) {
            body.append("--form\r\nContent-Disposition: form-data; name=\"").append(file.getFileName()).append("\"; filename=\"")
                    .append(file.getFileName()).append("\"\r\n\r\n").append(Files.readString(file)).append("\r\n");
        }
        body.append("--form--\r\n");
        return RunningProgram.get().adminSession().post("/c/router", "multipart/form-data; boundary=form", body.toString()).body();
    }

    @Test
    void anUploadedCertificateIsInstalledAndServed() throws Exception {
        Path dir = Files.createTempDirectory("ssl-certificate");
        Path key = dir.resolve("server.key");
        Path certificate = dir.resolve("server.crt");
        CertificateUtils.createDefaultCertificateAndPrivateKey("CN=ssl-test", "CN=ssl-test", certificate.toString(), key.toString(), "tomcat");
        String answer = upload("SSLCertificateManagement", "installNewCertificate", null, key, certificate);
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        String state = "";
        for (int i = 0; i < 60 && !state.contains("SUCCEEDED") && !state.contains("FAILED"); i++) {
            Thread.sleep(500);
            try {
                state = call("SSLCertificateManagement", "getInstallState", "[]");
            } catch (IOException e) {
                // the web server's connector is being replaced
            }
        }
        assertTrue(state.contains("\"state\":\"SUCCEEDED\""), state);
        String current = call("SSLCertificateManagement", "getCurrentCertificate", "[]");
        assertTrue(current.contains("\"issuedTo\":\"ssl-test\",\"issuedBy\":\"ssl-test\""), current);
        X509Certificate served = (X509Certificate) RunningProgram.get().session().get("/c/login").sslSession().orElseThrow().getPeerCertificates()[0];
        assertTrue(served.getSubjectX500Principal().getName().contains("CN=ssl-test"), served.toString());
    }

    @Test
    void aCertificateUploadedWithTheSelfSignedQueueTypeIsInstalledWithoutWaitingForAQueueInstall() throws Exception {
        Path dir = Files.createTempDirectory("ssl-certificate");
        Path key = dir.resolve("server.key");
        Path certificate = dir.resolve("server.crt");
        CertificateUtils.createDefaultCertificateAndPrivateKey("CN=ssl-self-queue", "CN=ssl-self-queue", certificate.toString(), key.toString(), "tomcat");
        String answer = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> upload("SSLCertificateManagement", "installNewCertificate", "SELF_SIGNED", key, certificate));
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        String current = "";
        String state = "";
        for (int i = 0; i < 60 && !(current.contains("\"issuedTo\":\"ssl-self-queue\"") && state.contains("SUCCEEDED")); i++) {
            Thread.sleep(500);
            try {
                current = call("SSLCertificateManagement", "getCurrentCertificate", "[]");
                state = call("SSLCertificateManagement", "getInstallState", "[]");
            } catch (IOException e) {
                // the web server's connector is being replaced
            }
        }
        assertTrue(current.contains("\"issuedTo\":\"ssl-self-queue\""), current);
        call("SSLCertificateManagement", "dismissState", "[]");
    }
}
