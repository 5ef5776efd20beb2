package com.company.product.bootstrap;

import com.company.product.services.deploy.core.DeployUtils;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program, started once per test run as the README does: in a working directory of its own with a
 * new H2 database, the onboard transporter's files and its own port, in non-production mode (the program's
 * own emulated hosts), in a child JVM that stops with the tests. Tests talk to it over HTTPS,
 * each through its own {@link Session}.
 */
public final class RunningProgram {

    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "Start-Pass-42";

    private static RunningProgram instance;

    private final Process process;
    private final int port;
    private final SSLContext ssl;
    private boolean credentialsConfigured;
    private String keptTransporter;
    /** The loading page's images as the loading web application answered them during the start: status and content type. */
    final Map<String, String> loadingImages = new LinkedHashMap<>();

    private RunningProgram() throws Exception {
        Path dir = Files.createTempDirectory("director-run");
        FileUtils.copyDirectory(new File(RunningProgram.class.getResource("/tomcat").toURI()), dir.resolve("tomcat").toFile());
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String key = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("userdata"));
        Files.writeString(dir.resolve("userdata/config.properties"), "database.encryption.key=" + key + "\nwebui.port=" + port + "\nflag.production=false\n");
        // the onboard transporter's id and certificate, as an installer lays them down
        Files.createDirectories(dir.resolve("transporter"));
        Files.writeString(dir.resolve("transporter/bhsvc.id"), UUID.randomUUID().toString());
        Files.writeString(dir.resolve("transporter/certificate.pem"), DeployUtils.generateCertificate("bhsvc", "bhsvc").getPem());
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path output = dir.resolve("output.log");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, Bootstrap.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
        ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4);
        // the loading web application serves the start until the default one is installed, after "The product has started"
        while (!Files.readString(output).contains("Installed web application default")) {
            assertTrue(process.isAlive() && System.currentTimeMillis() < deadline, "the program did not start:\n" + Files.readString(output));
            if (loadingImages.isEmpty() && Files.readString(output).contains("Installed web application loading")) {
                for (String token : new String[]{"BG_TOKEN", "BG_LOADING", "BG_STARTING", "LOGO", "IMG_FAIL_SYSTEM", "IMG_MAINTENANCE", "ICON_EMAIL",
                        "ICON_PHONE", "ICON_LOADING", "ERROR_TOKEN"}) {
                    HttpResponse<String> image = session().get("/" + token);
                    loadingImages.put(token, image.statusCode() + " " + image.headers().firstValue("Content-Type").orElse(""));
                }
            }
            Thread.sleep(500);
        }
    }

    public static synchronized RunningProgram get() throws Exception {
        if (instance == null) {
            instance = new RunningProgram();
        }
        return instance;
    }

    private void stop() {
        process.destroy();
        try {
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One Ext Direct call as the signed-in administrator; the whole JSON answer. */
    public static String call(String action, String method, String data) throws Exception {
        return get().adminSession().router(action, method, data);
    }

    /**
     * Repeats a call of the administrator every half second, for up to a minute, until its answer is done
     * (work that runs in the background); the last answer.
     */
    public static String await(String action, String method, String data, Predicate<String> done) throws Exception {
        String answer = call(action, method, data);
        for (int i = 0; i < 120 && !done.test(answer); i++) {
            Thread.sleep(500);
            answer = call(action, method, data);
        }
        return answer;
    }

    /**
     * Adds a transporter at the host, on a port that nothing serves (the emulated transporter answers it), with the
     * more fields given (",\"field\":value..." or ""); its id.
     */
    public static String addTransporter(String name, String host, String more) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String added = call("TransporterManagement", "add", "[{\"name\":\"" + name + "\",\"host\":\"" + host + "\",\"port\":" + port
                + ",\"dataPortRangeStart\":9448,\"dataPortRangeEnd\":10000,\"loadFactor\":10,\"additionalLoadFactor\":0,\"description\":\"\","
                + "\"loggingLevel\":\"AUTO\"" + more + "}]");
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(added);
        assertTrue(id.find(), added);
        return id.group(1);
    }

    /**
     * The id of a transporter at 127.0.0.1 (the emulated one, with a pre-shared key), added once per run and
     * discovered: the tests whose discovery items keep their transporter (no call removes such an item) share it,
     * so that localhost stays free for the transporters that tests add and remove.
     */
    public static synchronized String keptTransporter() throws Exception {
        RunningProgram program = get();
        if (program.keptTransporter == null) {
            String id = addTransporter("kept-transporter", "127.0.0.1", ",\"preSharedKey\":\"00112233445566778899aabbccddeeff\"");
            String read = await("TransporterManagement", "get", "[" + id + "]",
                    a -> a.contains("\"state\":\"OK\",\"status\":\"NONE\",\"changeStatus\":\"NONE\""));
            assertTrue(read.contains("\"state\":\"OK\""), read);
            program.keptTransporter = id;
        }
        return program.keptTransporter;
    }

    /**
     * Lays down a repository with the backup objects given (their JSON, comma-separated) in a new folder and opens
     * it on the kept emulated transporter; its id.
     */
    public static String openRepository(String name, String objects) throws Exception {
        Path repository = Files.createTempDirectory(name);
        Files.createDirectories(repository.resolve("ProductBackups"));
        Files.writeString(repository.resolve("ProductBackups/metadata.txt"), "{\"uuid\":\"" + name + "\",\"objects\":[" + objects + "]}");
        String opened = call("BackupManagement", "open", "[{\"name\":\"" + name + "\",\"description\":\"\",\"type\":\"LOCAL\","
                + "\"repositoryType\":\"NORMAL\",\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"transporterId\":"
                + keptTransporter() + ",\"path\":\"" + repository + "\"}]");
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(opened);
        assertTrue(id.find(), opened);
        return id.group(1);
    }

    /** Removes the repository, again while it is still busy, for up to half a minute; it is gone. */
    public static void removeRepository(String repositoryId) throws Exception {
        String item = "{\"id\":" + repositoryId + ",\"vid\":";
        for (int i = 0; i < 60 && call("BackupManagement", "getBackupRepositories", "[null]").contains(item); i++) {
            call("BackupManagement", "remove", "[" + repositoryId + ",false]");
            Thread.sleep(500);
        }
        assertFalse(call("BackupManagement", "getBackupRepositories", "[null]").contains(item));
    }

    /** The router refused the call with an exception whose answer holds the message. */
    public static void assertRefused(String answer, String message) {
        assertTrue(answer.contains("\"type\":\"exception\"") && answer.contains(message), answer);
    }

    /** A new browser-like session: its own cookies, signed in to nothing. */
    public Session session() {
        return session("localhost");
    }

    /** A new session that calls the program at a loopback host name or address (as in a URL), so from that address. */
    public Session session(String host) {
        return new Session(HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager())
                .connectTimeout(Duration.ofSeconds(30)).build(), "https://" + host + ":" + port);
    }

    /**
     * A session signed in as the administrator; the first one sets the administrator's credentials through
     * the program's first-login flow.
     */
    public synchronized Session adminSession() throws Exception {
        Session session = session();
        if (!credentialsConfigured) {
            String first = session.router("AuthenticationManagement", "login", "[null,null,false]");
            assertTrue(first.contains("\"result\":\"OK\""), first);
            session.router("AuthenticationManagement", "configureDefaultCredentials",
                    "[{\"username\":\"" + ADMIN + "\",\"password\":\"" + ADMIN_PASSWORD + "\"}]");
            credentialsConfigured = true;
            return session;
        }
        String login = session.router("AuthenticationManagement", "login", "[\"" + ADMIN + "\",\"" + ADMIN_PASSWORD + "\",false]");
        assertTrue(login.contains("\"result\":\"OK\""), login);
        return session;
    }

    public final class Session {

        private final HttpClient client;
        private final String base;

        private Session(HttpClient client, String base) {
            this.client = client;
            this.base = base;
        }

        public HttpResponse<String> get(String path) throws IOException, InterruptedException {
            return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<String> post(String path, String contentType, String body) throws IOException, InterruptedException {
            return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        }

        /** One Ext Direct call through POST /c/router; the whole JSON answer. */
        public String router(String action, String method, String data) throws IOException, InterruptedException {
            String body = "{\"action\":\"" + action + "\",\"method\":\"" + method + "\",\"data\":" + data + ",\"type\":\"rpc\",\"tid\":1}";
            return post("/c/router", "application/json", body).body();
        }
    }
}
