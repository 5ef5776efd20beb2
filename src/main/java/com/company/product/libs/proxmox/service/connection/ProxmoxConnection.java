/*
 * Wraps one logged-in session with a Proxmox VE API server. The public verbs get, post, postJson,
 * putJson and delete all go through call. call logs in when needed, sends through send, and
 * retries once after a new login when the server rejects the ticket. send builds the address,
 * attaches the body and the session headers, runs the request on the shared HTTP client, and then
 * either turns a non-2xx status into an exception through toException and errorsOf or returns the
 * answer's data member. The ticket and CSRF token belong to each instance and only login writes
 * them; the debug switches and logger are static and apply to every instance at once.
 */
package com.company.product.libs.proxmox.service.connection;

import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * One session with the Proxmox VE REST API (https://host:port/api2/json). It logs in with the
 * user name and password on the first call (POST /access/ticket), then sends the ticket as the
 * PVEAuthCookie cookie, and the CSRF prevention token with every call that changes something. An
 * expired ticket is renewed once. Every answer's "data" member is returned. The servers usually
 * present a certificate they made themselves, so the certificate is not checked.
 */
public class ProxmoxConnection implements Closeable {

    /**
     * Port used when the constructor gets a null port.
     */
    public static final int DEFAULT_PORT = 8006;

    private static final String API_ROOT = "/api2/json";

    /** Users given without a realm log in to the Linux PAM realm, as root does. */
    private static final String DEFAULT_REALM = "pam";

    /**
     * Thirty seconds, used both for opening the TCP connection and for waiting on a connection
     * from the client's pool.
     */
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;

    /**
     * Ten minutes of silence on an open connection before a read fails with an IOException, which
     * send reports as an unreachable server.
     */
    private static final int SOCKET_TIMEOUT_MS = 10 * 60 * 1000;

    /**
     * One Jackson mapper shared by all instances; it is only used to read trees, which Jackson
     * allows from many threads at once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Static, so switching debug mode affects every connection in the process; volatile, so
     * threads already sending requests see the change.
     */
    private static volatile boolean debugMode;

    private static volatile boolean logPasswords;

    private static volatile Logger debugLogger;

    private final String host;

    private final int port;

    private final String username;

    private final String password;

    private final CloseableHttpClient httpClient;

    /**
     * Session ticket from the last successful login; it is null before the first call and after a
     * failed login, and that null is what makes call log in.
     */
    private String ticket;

    /**
     * Sent with every request other than GET; it stays null when the login answer carries no
     * token, and then no token header is sent.
     */
    private String csrfToken;

    public ProxmoxConnection(String host, Integer port, String username, String password) {
        this.host = host;
        // A null port falls back to DEFAULT_PORT, 8006.
        this.port = port == null ? DEFAULT_PORT : port;
        // A name without a realm gets "@pam" appended, so "root" becomes "root@pam", while
        // "admin@pve" and a null name are kept as they are.
        this.username = username != null && !username.contains("@") ? username + "@" + DEFAULT_REALM : username;
        this.password = password;
        // One client serves every request of this connection until close releases it; the default
        // request config gives each request the timeouts above.
        HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build());
        try {
            builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up TLS: " + e.getMessage(), e); //no_translate
        }
        this.httpClient = builder.build();
    }

    /**
     * Requests and answers are written to the logger while debug mode is on; the password of the
     * login request only when logPasswords is set too.
     */
    public static void setDebugMode(boolean debugMode, boolean logPasswords, Logger logger) {
        ProxmoxConnection.debugMode = debugMode;
        ProxmoxConnection.logPasswords = logPasswords;
        ProxmoxConnection.debugLogger = logger;
    }

    /**
     * Encodes one path segment or query value.
     */
    public static String encode(String value) {
        try {
            // URLEncoder targets HTML forms and turns spaces into "+", which a path would keep as
            // a literal plus; the replace gives "%20", so "my vm" becomes "my%20vm". Slashes are
            // encoded too ("a/b" becomes "a%2Fb"), so one value cannot split a path.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    public String getHost() {
        return host;
    }

    /**
     * GET of an already encoded path and query, e.g. "/nodes/pve/qemu?full=1".
     */
    public JsonNode get(String path) throws ProxmoxException, ProxmoxNotFoundException {
        // The path is appended to the API root exactly as given, so values placed in it must
        // already have gone through encode.
        return call("GET", path, null, null);
    }

    /**
     * POST with the parameters as a form.
     */
    public JsonNode post(String path, Map<String, String> form) throws ProxmoxException, ProxmoxNotFoundException {
        return call("POST", path, form, null);
    }

    /**
     * POST with a JSON body.
     */
    public JsonNode postJson(String path, String json) throws ProxmoxException, ProxmoxNotFoundException {
        return call("POST", path, null, json);
    }

    /**
     * PUT with a JSON body.
     */
    public JsonNode putJson(String path, String json) throws ProxmoxException, ProxmoxNotFoundException {
        return call("PUT", path, null, json);
    }

    public JsonNode delete(String path) throws ProxmoxException, ProxmoxNotFoundException {
        return call("DELETE", path, null, null);
    }

    private JsonNode call(String method, String path, Map<String, String> form, String json) throws ProxmoxException, ProxmoxNotFoundException {
        // The first call of a connection logs in here; later calls reuse the ticket until the
        // server answers 401.
        if (ticket == null) {
            login();
        }
        try {
            return send(method, path, form, json, true);
        } catch (AuthInvalidException e) {
            // the ticket may have run out during a long session: log in again and retry once
            login();
            // A second AuthInvalidException from this retry, or from the login just before it,
            // reaches the caller; there is no further retry.
            return send(method, path, form, json, true);
        }
    }

    /**
     * Posts the credentials to /access/ticket without session headers and keeps the ticket and
     * CSRF token from the answer; every failure is thrown before the fields are set.
     */
    private synchronized void login() throws ProxmoxException, ProxmoxNotFoundException {
        // Clearing first means a failed login leaves ticket null, so the next call logs in again
        // instead of reusing a rejected ticket.
        ticket = null;
        csrfToken = null;
        Map<String, String> form = new LinkedHashMap<>();
        form.put("username", username);
        // A null password is sent as an empty string, whereas a null username is left out of the
        // form by send.
        form.put("password", password == null ? "" : password);
        JsonNode data;
        try {
            // With authenticated=false, no cookie or CSRF header goes out, and the answer, which
            // holds the new ticket, stays out of the debug log.
            data = send("POST", "/access/ticket", form, null, false);
        } catch (ProxmoxNotFoundException e) {
            // A 404, or a "no such" or "not found" message, during login is reported as an
            // authentication failure rather than as a missing object.
            throw new AuthInvalidException("authentication failure: " + e.getMessage()); //no_translate
        }
        // A 2xx answer without a ticket also counts as a failed login, so ticket is only ever set
        // from a value the server returned.
        if (data == null || !data.hasNonNull("ticket")) {
            throw new AuthInvalidException("authentication failure"); //no_translate
        }
        ticket = data.get("ticket").asText();
        csrfToken = data.hasNonNull("CSRFPreventionToken") ? data.get("CSRFPreventionToken").asText() : null;
    }

    /**
     * Builds and runs one request. It returns the answer's data member, or null when the body is
     * empty, has no data member or data is JSON null. A body that is not JSON throws
     * ProxmoxException, and a non-2xx status throws the exception toException picks.
     */
    private JsonNode send(String method, String path, Map<String, String> form, String json, boolean authenticated)
            throws ProxmoxException, ProxmoxNotFoundException {
        RequestBuilder builder;
        try {
            String address = new URIBuilder().setScheme("https").setHost(host).setPort(port).build().toString() + API_ROOT + path;
            builder = RequestBuilder.create(method).setUri(address).setHeader(HttpHeaders.ACCEPT, "application/json");
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new ProxmoxException("bad request address for " + host + ": " + e.getMessage(), e); //no_translate
        }
        // A form wins over a JSON body when both are given; the public methods never pass both.
        if (form != null) {
            List<NameValuePair> pairs = new ArrayList<>(form.size());
            for (Map.Entry<String, String> entry : form.entrySet()) {
                // Entries with a null value are left out rather than sent empty, so optional
                // parameters can be passed as null.
                if (entry.getValue() != null) {
                    pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
            }
            builder.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        } else if (json != null) {
            builder.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        if (authenticated) {
            builder.setHeader("Cookie", "PVEAuthCookie=" + ticket);
            // GET requests never carry the CSRF header; every other method carries it once a token
            // is known.
            if (!"GET".equals(method) && csrfToken != null) {
                builder.setHeader("CSRFPreventionToken", csrfToken);
            }
        }
        HttpUriRequest httpRequest = builder.build();
        // The request line is logged with the login password masked by describeBody.
        debug(method + " " + httpRequest.getURI() + describeBody(form, json));

        int status;
        String reason;
        String answer;
        // The body is read in full before the response closes, which lets the client reuse the
        // connection; timeouts and refused connections land in the catch as IOException.
        try (CloseableHttpResponse response = httpClient.execute(httpRequest)) {
            status = response.getStatusLine().getStatusCode();
            reason = response.getStatusLine().getReasonPhrase();
            answer = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ProxmoxException("cannot reach Proxmox VE server " + host + ":" + port + ": " + e.getMessage(), e); //no_translate
        }
        // The body of the unauthenticated login answer is kept out of the log because it holds the
        // ticket.
        debug("HTTP " + status + " " + reason + (authenticated ? " " + answer : ""));

        // Any status outside 200 to 299, a 3xx redirect included, is treated as an error.
        if (status < 200 || status >= 300) {
            Exception error = toException(method, path, status, reason, answer);
            // toException is declared to return Exception, so these casts choose the checked type
            // to throw; every result that is not a ProxmoxNotFoundException is thrown as a
            // ProxmoxException.
            if (error instanceof ProxmoxNotFoundException) {
                throw (ProxmoxNotFoundException) error;
            }
            throw (ProxmoxException) error;
        }
        if (answer == null || answer.isEmpty()) {
            return null;
        }
        try {
            JsonNode root = MAPPER.readTree(answer);
            JsonNode data = root == null ? null : root.get("data");
            // A missing data member and "data": null both give null, so callers have a single case
            // to test.
            return data == null || data.isNull() ? null : data;
        } catch (IOException e) {
            throw new ProxmoxException("unreadable answer to " + method + " " + path + ": " + e.getMessage(), e); //no_translate
        }
    }

    /**
     * Maps an error answer: 401 to AuthInvalidException, 403 to AccessForbiddenException, an
     * unknown or unreachable node to InvalidTargetHostException, a missing object to
     * ProxmoxNotFoundException, anything else to ProxmoxException. The server puts its message
     * in the status line and the parameter errors in the body.
     */
    private Exception toException(String method, String path, int status, String reason, String answer) {
        String message = "HTTP " + status + " " + (reason == null ? "" : reason) + " for " + method + " " + path
                + errorsOf(answer);
        // Matching uses the lower-cased message, which holds the reason, method, path and body
        // errors, so "Not Found" and "not found" match alike.
        String text = message.toLowerCase(Locale.ROOT);
        if (status == 401) {
            return new AuthInvalidException(message);
        }
        if (status == 403) {
            return new AccessForbiddenException(message);
        }
        // The node checks run before the generic "no such" test, so a reason "no such node 'pve2'"
        // gives InvalidTargetHostException, not ProxmoxNotFoundException. Status 595 lands here
        // whatever its text.
        if (status == 595 || text.contains("no such cluster node") || text.contains("hostname lookup")
                || text.contains("no such node") || text.contains("node is offline")) {
            return new InvalidTargetHostException(message);
        }
        // A message that names a missing object turns any status into a not-found error, e.g.
        // "HTTP 500 ... does not exist".
        if (status == 404 || text.contains("does not exist") || text.contains("not found")
                || text.contains("no such")) {
            return new ProxmoxNotFoundException(message);
        }
        return new ProxmoxException(message);
    }

    /**
     * Returns ": " followed by the body's errors object as JSON, else by its message text, else an
     * empty string; {"errors":{"vmid":"invalid"}} gives ": {"vmid":"invalid"}". A body that is not
     * JSON adds nothing, so only the status line is reported.
     */
    private static String errorsOf(String answer) {
        if (answer == null || answer.isEmpty()) {
            return "";
        }
        try {
            JsonNode root = MAPPER.readTree(answer);
            JsonNode errors = root == null ? null : root.get("errors");
            if (errors != null && !errors.isNull()) {
                return ": " + errors.toString();
            }
            JsonNode message = root == null ? null : root.get("message");
            return message != null && !message.isNull() ? ": " + message.asText() : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Renders the body for the debug log as " key=value&key=value" for a form, or a space and the
     * JSON text; a login form shows as " username=root@pam&password=***" unless logPasswords is
     * on.
     */
    private static String describeBody(Map<String, String> form, String json) {
        if (form != null) {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> entry : form.entrySet()) {
                boolean secret = "password".equals(entry.getKey()) && !logPasswords;
                text.append(text.length() == 0 ? " " : "&").append(entry.getKey()).append('=')
                        .append(secret ? "***" : entry.getValue());
            }
            return text.toString();
        }
        return json == null ? "" : " " + json;
    }

    private static void debug(String message) {
        // The volatile logger is read once into a local, so a concurrent setDebugMode cannot swap
        // it to null between the check and the call.
        Logger logger = debugLogger;
        if (debugMode && logger != null) {
            logger.log(Level.INFO, "Proxmox API: " + message); //no_translate
        }
    }

    /**
     * Failures while closing are not thrown; they only show in the debug log.
     */
    @Override
    public void close() {
        try {
            httpClient.close();
        } catch (IOException e) {
            debug("closing: " + e.getMessage());
        }
    }
}
