/*
 * Keeps one Apache HttpClient plus the session state for a single vCloud Director. Calls go in
 * order: negotiateVersion (login runs it when needed), login, then get/post/put/delete, then
 * close. apiVersion and the two tokens are set by the first calls and read by every later send;
 * close clears the tokens. Every request except login goes through send, which builds the URL and
 * headers, reads the whole answer and has check turn non-2xx statuses into exceptions.
 */
package com.company.product.libs.vcloud.service.connection;

import com.company.product.libs.vcloud.service.exception.AccessForbiddenException;
import com.company.product.libs.vcloud.service.exception.AuthInvalidException;
import com.company.product.libs.vcloud.service.exception.HttpException;
import com.company.product.libs.vcloud.service.exception.InvalidTargetHostException;
import com.company.product.libs.vcloud.service.exception.VcloudDirectorIoException;
import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.libs.vcloud.util.VcloudXml;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One session with the REST API of a vCloud Director at https://host:port. It picks the newest
 * API version both sides speak, logs in and sends every later request with the session token.
 * vCloud Directors usually have a certificate they made themselves, so it is not checked.
 */
public class VcloudConnection implements Closeable {

    /**
     * Connecting and waiting for a pooled connection both time out after 30 seconds; a read may
     * wait up to 300 seconds for the server.
     */
    private static final int CONNECT_TIMEOUT = 30_000;
    private static final int READ_TIMEOUT = 300_000;

    /**
     * Static, so the debug setting applies to every connection at once. Volatile, so a change made
     * on one thread is seen by requests on other threads.
     */
    private static volatile boolean debugMode;
    private static volatile Logger debugLogger;

    private final String baseUrl;
    private final CloseableHttpClient httpClient;
    /**
     * Null until negotiateVersion runs; while it is null, requests go out with no version in the
     * Accept header.
     */
    private String apiVersion;
    /**
     * After login either token may be set, depending on which headers the server returned; send
     * adds whichever are present.
     */
    private String authorizationToken;
    private String accessToken;

    public VcloudConnection(String host, Integer port) throws VcloudDirectorIoException {
        String address = host.contains("://") ? host.replaceAll("/+$", "") : "https://" + host;
        if (port != null && port > 0 && address.indexOf(':', address.indexOf("://") + 3) < 0) {
            address = address + ":" + port;
        }
        this.baseUrl = address;
        try {
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build();
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                    .setSocketTimeout(READ_TIMEOUT)
                    .build();
            // This one client carries the default timeouts and is reused for every request until
            // close.
            this.httpClient = HttpClients.custom()
                    .setSSLContext(sslContext)
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                    .setDefaultRequestConfig(config)
                    .build();
        } catch (Exception e) {
            throw new VcloudDirectorIoException("cannot set up the connection to " + address + ": " + e.getMessage(), e);
        }
    }

    /**
     * Logs the requests and answers of every connection with the given logger while debug mode
     * is on; passwords are never logged.
     */
    public static void setDebugMode(boolean debugMode, Logger logger) {
        // Replaces the global setting; passing false or a null logger silences logging on all
        // connections.
        VcloudConnection.debugMode = debugMode;
        VcloudConnection.debugLogger = logger;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * True once login received either token, and false again after close. check uses it to tell a
     * host with no API from a missing object on 404.
     */
    public boolean hasAuthorizationToken() {
        return authorizationToken != null || accessToken != null;
    }

    /**
     * Reads the API versions the server offers and picks the newest one this client speaks. A
     * server that does not answer with a version list is not a vCloud Director.
     */
    public String negotiateVersion() throws VcloudDirectorIoException {
        // Sent without tokens, because the version list is read before any session exists.
        String answer = send("GET", "/api/versions", null, null, false);
        List<String> offered = new ArrayList<>();
        try {
            Document document = VcloudXml.parse(answer);
            for (Element versionInfo : VcloudXml.descendants(document.getDocumentElement(), "VersionInfo")) {
                // A version counts as offered unless its deprecated attribute equals "true" in any
                // case.
                if (!"true".equalsIgnoreCase(VcloudXml.attr(versionInfo, "deprecated"))) {
                    offered.add(VcloudXml.childText(versionInfo, "Version"));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidTargetHostException(baseUrl + " does not answer as a vCloud Director", e);
        }
        if (offered.isEmpty()) {
            throw new InvalidTargetHostException(baseUrl + " offers no vCloud Director API version");
        }
        // The first entry of SUPPORTED_API_VERSIONS that the server also offers wins, so that
        // list's order sets the preference.
        for (String version : VcloudDirectorConstants.SUPPORTED_API_VERSIONS) {
            if (offered.contains(version)) {
                apiVersion = version;
                return apiVersion;
            }
        }
        // The server speaks only versions this client does not know; its newest is used.
        apiVersion = offered.get(offered.size() - 1);
        return apiVersion;
    }

    /**
     * Opens a session. A user name without an organization logs in to the System organization.
     */
    public void login(String username, String password) throws VcloudDirectorIoException {
        // Login needs a version for its Accept header, so one is negotiated first if none was.
        if (apiVersion == null) {
            negotiateVersion();
        }
        // "admin" becomes "admin@System"; "ops@org1" is kept, since it already names its
        // organization.
        String user = username.contains("@") ? username : username + "@System";
        String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        RequestBuilder request = RequestBuilder.post(baseUrl + "/api/sessions")
                .addHeader("Authorization", "Basic " + credentials)
                .addHeader("Accept", VcloudDirectorConstants.MEDIA_TYPE_ANY + ";version=" + apiVersion);
        log("POST " + baseUrl + "/api/sessions as " + user);
        // Sent directly rather than through send, because the session tokens arrive in response
        // headers, which send does not return.
        try (CloseableHttpResponse response = httpClient.execute(request.build())) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Checked before the headers are read, so a refused login throws AuthInvalidException
            // and leaves the old tokens untouched.
            check(response, body);
            Header token = response.getFirstHeader(VcloudDirectorConstants.HEADER_AUTHORIZATION);
            Header bearer = response.getFirstHeader(VcloudDirectorConstants.HEADER_ACCESS_TOKEN);
            // A header the server did not send sets its token to null, so a second login fully
            // replaces the earlier session's tokens.
            authorizationToken = token == null ? null : token.getValue();
            accessToken = bearer == null ? null : bearer.getValue();
        } catch (VcloudDirectorIoException e) {
            // Rethrown as it is, so the IOException clause below does not wrap the specific
            // exceptions that check throws.
            throw e;
        } catch (IOException e) {
            throw new VcloudDirectorIoException(baseUrl + "/api/sessions: " + e.getMessage(), e);
        }
    }

    /**
     * All four verb methods send the session tokens; get and delete carry no body.
     */
    public String get(String pathOrHref) throws VcloudDirectorIoException {
        return send("GET", pathOrHref, null, null, true);
    }

    public String post(String pathOrHref, String contentType, String body) throws VcloudDirectorIoException {
        return send("POST", pathOrHref, contentType, body, true);
    }

    public String put(String pathOrHref, String contentType, String body) throws VcloudDirectorIoException {
        return send("PUT", pathOrHref, contentType, body, true);
    }

    public String delete(String pathOrHref) throws VcloudDirectorIoException {
        return send("DELETE", pathOrHref, null, null, true);
    }

    /**
     * An absolute href is used as it is; a path is resolved against the server address.
     */
    public String toUrl(String pathOrHref) {
        return pathOrHref.startsWith("http://") || pathOrHref.startsWith("https://") ? pathOrHref : baseUrl + pathOrHref;
    }

    /**
     * With authenticated false, both token headers are left out; within this class only
     * negotiateVersion sends that way.
     */
    private String send(String method, String pathOrHref, String contentType, String body, boolean authenticated) throws VcloudDirectorIoException {
        String url = toUrl(pathOrHref);
        RequestBuilder request = RequestBuilder.create(method).setUri(url)
                .addHeader("Accept", VcloudDirectorConstants.MEDIA_TYPE_ANY + (apiVersion == null ? "" : ";version=" + apiVersion));
        if (authenticated) {
            // When both tokens exist, both are sent: the one from the authorization header under
            // that same header, and the access token as a Bearer Authorization header.
            if (authorizationToken != null) {
                request.addHeader(VcloudDirectorConstants.HEADER_AUTHORIZATION, authorizationToken);
            }
            if (accessToken != null) {
                request.addHeader("Authorization", "Bearer " + accessToken);
            }
        }
        if (body != null) {
            // A body without a content type is sent as application/xml, and the text is always
            // encoded as UTF-8.
            request.setEntity(new StringEntity(body, ContentType.create(contentType == null ? "application/xml" : contentType, StandardCharsets.UTF_8)));
        }
        log(method + " " + url + (body == null ? "" : "\n" + body));
        try (CloseableHttpResponse response = httpClient.execute(request.build())) {
            // The whole answer is read before check so that an Error document in a failed answer
            // can be parsed; a missing entity becomes "". The try-with-resources closes the
            // response even when check throws.
            String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            log(response.getStatusLine() + "\n" + answer);
            check(response, answer);
            return answer;
        } catch (VcloudDirectorIoException e) {
            throw e;
        } catch (IOException e) {
            throw new VcloudDirectorIoException(url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Turns an unsuccessful answer into the matching exception: 401 is a refused login, 403 a
     * missing right unless an Error document names the reason, and any other error carries the
     * vCloud Error document when there is one.
     */
    private void check(HttpResponse response, String body) throws VcloudDirectorIoException {
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
            return;
        }
        Element error = null;
        // The text test skips parsing bodies that cannot hold an Error element. A body that fails
        // to parse, or whose root is not Error, counts as having no document.
        if (body != null && body.contains("Error")) {
            try {
                Element root = VcloudXml.parse(body).getDocumentElement();
                error = "Error".equals(VcloudXml.localName(root)) ? root : null;
            } catch (IllegalArgumentException e) {
                error = null;
            }
        }
        String message = error != null ? VcloudXml.attr(error, "message") : response.getStatusLine().getReasonPhrase();
        // A 401 is handled before everything else, even when an Error document came back.
        if (status == 401) {
            throw new AuthInvalidException(message);
        }
        // An Error document turns any other status, 403 and 404 included, into a
        // VcloudDirectorIoException with the server's minor and vendor error codes.
        if (error != null) {
            throw new VcloudDirectorIoException(status, VcloudXml.attr(error, "minorErrorCode"),
                    VcloudXml.attr(error, "vendorSpecificErrorCode"), message);
        }
        if (status == 403) {
            throw new AccessForbiddenException(message);
        }
        // A 404 before login means the base URL has no API. After login, a 404 with no Error
        // document falls through to HttpException(404, reason phrase).
        if (status == 404 && !hasAuthorizationToken()) {
            throw new InvalidTargetHostException(baseUrl + " has no vCloud Director API");
        }
        throw new HttpException(status, message);
    }

    private void log(String text) {
        // Read once into a local, so the null check and the call see the same logger even if
        // setDebugMode runs in between.
        Logger logger = debugLogger;
        if (debugMode && logger != null) {
            logger.log(Level.INFO, "vCloud " + text);
        }
    }

    /**
     * Ends the session on the server, then releases the connections. A failure to end the
     * session is only logged.
     */
    @Override
    public void close() {
        try {
            // Logout is tried only when a session exists; a failure, including an error answer
            // turned into an exception by check, is logged and not thrown.
            if (hasAuthorizationToken()) {
                send("DELETE", "/api/session", null, null, true);
            }
        } catch (IOException e) {
            log("logout failed: " + e.getMessage());
        } finally {
            // Cleared in finally, so hasAuthorizationToken is false after close even if logout
            // failed, and a second close sends no second DELETE.
            authorizationToken = null;
            accessToken = null;
            try {
                // Closed last, after the logout request that still needs the client.
                httpClient.close();
            } catch (IOException e) {
                log("closing failed: " + e.getMessage());
            }
        }
    }
}
