package com.company.product.hypervisors.s3compatible.discovery.facade;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The S3 compatible discovery and inventory through the running program's router: accounts at endpoints on
 * this machine, where nothing serves S3 or where the program's own web server shows its certificate.
 */
class S3CompatibleFacadeTest {

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void twoAccountsAreAddedListedAndRefusedByTheirEndpoint() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        int port = closedPort();
        for (String host : new String[]{"127.0.0.1", "localhost"}) {
            String created = admin.router("S3CompatibleDiscovery", "create", "[{\"name\":\"s3-" + host + "\",\"endpoint\":\"https://" + host + ":" + port
                    + "\",\"regions\":[\"us-east-1\"],\"accessKey\":\"key-" + host + "\",\"secretAccessKey\":\"secret\"}]");
            assertTrue(created.contains("\"type\":\"rpc\""), created);
        }
        String accounts = admin.router("S3CompatibleInventoryManagement", "getS3CompatibleAccounts", "[null]");
        assertTrue(accounts.contains("\"text\":\"s3-127.0.0.1\"") && accounts.contains("\"text\":\"s3-localhost\""), accounts);
        String first = "\"name\":\"s3-127.0.0.1\",\"state\":\"INACCESSIBLE\"";
        String second = "\"name\":\"s3-localhost\",\"state\":\"INACCESSIBLE\"";
        String items = "";
        for (int i = 0; i < 100 && !(items.contains(first) && items.contains(second)); i++) {
            Thread.sleep(200);
            items = admin.router("S3CompatibleDiscovery", "getDiscoveryItems", "[]");
        }
        assertTrue(items.contains(first) && items.contains(second), items);
        String topLevel = admin.router("InventoryManagement", "list", "[{\"includeTypes\":[\"S3_COMPATIBLE_DISCOVERY_ITEM\"]}]");
        assertTrue(topLevel.contains("s3-127.0.0.1") && topLevel.contains("s3-localhost"), topLevel);
    }

    @Test
    void aTopLevelListingWithoutIncludeTypesIsEmpty() throws Exception {
        String listed = call("InventoryManagement", "list", "[{\"nodeId\":0,\"nodeType\":\"S3_COMPATIBLE_DISCOVERY_ITEM\"}]");
        assertTrue(listed.contains("\"type\":\"rpc\"") && listed.contains("\"result\":{\"data\":[]"), listed);
    }

    @Test
    void anEndpointShowsTheKeyOfItsCertificateOrRefuses() throws Exception {
        HttpResponse<String> page = RunningProgram.get().session().get("/c/login");
        X509Certificate certificate = (X509Certificate) page.sslSession().orElseThrow().getPeerCertificates()[0];
        String pinnedKey = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
        String shown = call("S3CompatibleInventoryManagement", "connect", "[{\"name\":\"s3\",\"endpoint\":\"https://localhost:" + page.uri().getPort() + "\"}]");
        assertTrue(shown.contains("\"pinnedKey\":\"" + pinnedKey.replace("=", "\\u003d") + "\""), shown);
        assertRefused(call("S3CompatibleInventoryManagement", "connect", "[{\"name\":\"s3\",\"endpoint\":\"https://127.0.0.1:" + closedPort() + "\"}]"),
                "Connection refused");
    }
}
