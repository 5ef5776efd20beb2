/*
 * Wraps the array's REST API in typed calls that throw the unchecked HpeNimbleApiException. Every
 * authenticated request passes through call, which logs in first when no token is held and, after
 * a 401, logs in once more and repeats the request. The token lives in the volatile sessionToken,
 * which the client's interceptor reads through a supplier. execute turns the status into an
 * exception type, maps unreachable hosts to SERVICE_UNAVAILABLE and parses the body. convert and
 * toList then unwrap the data member into DTOs, while getList gathers pages by startRow until
 * totalRows is reached.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.CreateSnapshotCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiArrayDto;
import com.company.product.lib.nimble.dto.HpeNimbleApiSnapshotDto;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleOsVersionDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleSessionDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.company.product.lib.nimble.security.AuthenticationInterceptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Client of the HPE Nimble Storage REST API (https://group:5392/v1) for one user. It opens a
 * session (POST /v1/tokens) on first use and sends its token with every call; a token that ran
 * out is renewed once. Answers carry their payload in "data"; lists are read page by page. The
 * array usually presents a certificate it made itself, so the certificate is not checked.
 */
public class NimbleApiAccessor {

    /**
     * Used whenever the server settings give no port.
     */
    public static final int DEFAULT_PORT = 5392;

    /**
     * Five minutes, used for connecting, for waiting on a pooled connection and for each socket
     * read.
     */
    private static final int TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * The number of rows getList asks for on each page.
     */
    private static final int PAGE_SIZE = 1024;

    /**
     * Unknown fields are skipped, so answers may carry more fields than the DTOs declare.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final HpeNimbleServerDto server;

    private final HpeNimbleUserDto user;

    private final String baseAddress;

    private final CloseableHttpClient httpClient;

    /**
     * Null until the first login and during each login. It is volatile so that a token written
     * under the login lock is seen by the unlocked reads in call and in the interceptor.
     */
    private volatile String sessionToken;

    public NimbleApiAccessor(HpeNimbleServerDto server, HpeNimbleUserDto user) {
        this.server = server;
        this.user = user;
        // A host containing a colon, such as an IPv6 literal, is bracketed so its colon is not
        // read as the port separator.
        String host = server.getHost() != null && server.getHost().contains(":") && !server.getHost().startsWith("[")
                ? "[" + server.getHost() + "]" : server.getHost();
        // Always https. A null port gives DEFAULT_PORT, so the port is always written out.
        this.baseAddress = "https://" + host + ":" + (server.getPort() == null ? DEFAULT_PORT : server.getPort());
        // The lambda reads the field each time it is called, so a token renewed by login applies
        // to the next request without rebuilding the client.
        HttpClientBuilder builder = HttpClients.custom()
                .addInterceptorLast(new AuthenticationInterceptor(() -> sessionToken))
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(TIMEOUT_MS)
                        .setConnectionRequestTimeout(TIMEOUT_MS)
                        .setSocketTimeout(TIMEOUT_MS)
                        .build());
        try {
            // Every certificate chain and host name is accepted. A failure building the context
            // becomes an unchecked IllegalStateException.
            builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up TLS: " + e.getMessage(), e); //no_translate
        }
        this.httpClient = builder.build();
    }

    /**
     * Opens a new session with the user's credentials. Empty when the array cannot be reached;
     * refused credentials throw UNAUTHENTICATED.
     */
    public Optional<HpeNimbleSessionDto> getSession() {
        try {
            // Always opens a fresh session, replacing any token already held.
            return Optional.of(login());
        } catch (HpeNimbleApiException e) {
            // Only an unreachable array or a 502, 503 or 504 maps to SERVICE_UNAVAILABLE; every
            // other failure is rethrown.
            if (e.getType() == HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE) {
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * The role of the logged-in user ("administrator", "poweruser", "operator", "guest").
     */
    public Optional<String> getLoginUserRole() {
        // The name filter is sent URL-encoded and the records are still matched by exact name. The
        // first match wins, and a missing role gives an empty result.
        for (JsonNode record : getList("/v1/users/detail?name=" + encode(user.getUserName()))) {
            if (user.getUserName() != null && user.getUserName().equals(record.path("name").asText(null))) {
                return Optional.ofNullable(record.path("role").asText(null));
            }
        }
        return Optional.empty();
    }

    /**
     * The NimbleOS version of the group, read from its first array.
     */
    public HpeNimbleOsVersionDto getVersion() {
        List<JsonNode> arrays = getList("/v1/arrays/detail");
        // An empty list throws NOT_FOUND instead of parsing a null version.
        if (arrays.isEmpty()) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.NOT_FOUND, "the group has no arrays"); //no_translate
        }
        // A missing version field reaches parse as null.
        return HpeNimbleOsVersionDto.parse(arrays.get(0).path("version").asText(null));
    }

    public List<HpeNimbleApiArrayDto> getArrays() {
        return toList(getList("/v1/arrays"), HpeNimbleApiArrayDto.class);
    }

    public Optional<HpeNimbleApiArrayDto> getArray(String id) {
        return getOne("/v1/arrays/" + encode(id), HpeNimbleApiArrayDto.class);
    }

    /**
     * The volumes with their ids and names only.
     */
    public List<HpeNimbleApiVolumeDto> getVolumes() {
        return toList(getList("/v1/volumes"), HpeNimbleApiVolumeDto.class);
    }

    public Optional<HpeNimbleApiVolumeDto> getVolume(String id) {
        return getOne("/v1/volumes/" + encode(id), HpeNimbleApiVolumeDto.class);
    }

    public HpeNimbleApiVolumeDto cloneVolume(CloneVolumeCommand command) {
        // The created volume comes from the answer's data member, and is null when the answer has
        // none.
        return convert(call("POST", "/v1/volumes", wrap(command)), HpeNimbleApiVolumeDto.class);
    }

    /**
     * A volume must be offline to be deleted, so it is taken offline first.
     */
    public void deleteVolume(String id) {
        // If taking the volume offline fails, the exception ends the method and no DELETE is sent.
        call("PUT", "/v1/volumes/" + encode(id), offline());
        call("DELETE", "/v1/volumes/" + encode(id), null);
    }

    public HpeNimbleApiSnapshotDto createSnapshotFromVolume(CreateSnapshotCommand command) {
        return convert(call("POST", "/v1/snapshots", wrap(command)), HpeNimbleApiSnapshotDto.class);
    }

    public Optional<HpeNimbleApiSnapshotDto> getSnapshot(String id) {
        return getOne("/v1/snapshots/" + encode(id), HpeNimbleApiSnapshotDto.class);
    }

    /**
     * An online snapshot is taken offline before it is deleted.
     */
    public void deleteSnapshot(String id) {
        // A snapshot that cannot be found, or whose online flag is null, is not taken offline, and
        // the DELETE is still sent.
        Optional<HpeNimbleApiSnapshotDto> snapshot = getSnapshot(id);
        if (snapshot.isPresent() && Boolean.TRUE.equals(snapshot.get().getOnline())) {
            call("PUT", "/v1/snapshots/" + encode(id), offline());
        }
        call("DELETE", "/v1/snapshots/" + encode(id), null);
    }

    @Override
    public String toString() {
        // Shows only the address and user name; the password is left out.
        return "NimbleApiAccessor{" + baseAddress + ", user=" + user.getUserName() + "}";
    }

    // ------------------------------------------------------------------ helpers

    private synchronized HpeNimbleSessionDto login() {
        // Cleared before the POST so the interceptor sends no old token with the login, and so a
        // failed login leaves no token behind. The method is synchronized, so logins never
        // interleave: threads that fail together log in one after another.
        sessionToken = null;
        ObjectNode body = MAPPER.createObjectNode();
        ObjectNode data = body.putObject("data");
        data.put("username", user.getUserName());
        data.put("password", user.getPassword());
        // Uses execute rather than call, because call would try to log in again before sending.
        JsonNode answer = execute("POST", "/v1/tokens", body.toString());
        HpeNimbleSessionDto session = convert(answer, HpeNimbleSessionDto.class);
        // A 2xx answer with no token in data is treated as refused credentials.
        if (session == null || session.getSessionToken() == null) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.UNAUTHENTICATED, "no session token in the answer"); //no_translate
        }
        sessionToken = session.getSessionToken();
        return session;
    }

    /**
     * Sends an authenticated call; the session is opened first when there is none, and once more
     * when the array no longer accepts its token.
     */
    private JsonNode call(String method, String path, String json) {
        // The first call logs in lazily, so no explicit login is needed before the other methods.
        if (sessionToken == null) {
            login();
        }
        try {
            return execute(method, path, json);
        } catch (HpeNimbleApiException e) {
            if (e.getType() != HpeNimbleApiException.ExceptionType.UNAUTHENTICATED) {
                throw e;
            }
            // Only a 401 leads here. A failure of the repeated request, including a second 401,
            // propagates to the caller.
            login();
            return execute(method, path, json);
        }
    }

    private <T> Optional<T> getOne(String path, Class<T> type) {
        try {
            // An answer without data also gives an empty result.
            return Optional.ofNullable(convert(call("GET", path, null), type));
        } catch (HpeNimbleApiException e) {
            // A 404 means the object is gone and becomes empty; any other failure is rethrown.
            if (e.getType() == HpeNimbleApiException.ExceptionType.NOT_FOUND) {
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * All records of a list, page by page.
     */
    private List<JsonNode> getList(String path) {
        List<JsonNode> records = new ArrayList<>();
        // The paging parameters join an existing query with & and otherwise start one.
        String separator = path.contains("?") ? "&" : "?";
        int startRow = 0;
        while (true) {
            JsonNode answer = call("GET", path + separator + "startRow=" + startRow + "&pageSize=" + PAGE_SIZE, null);
            JsonNode data = answer == null ? null : answer.get("data");
            // A missing, non-array or empty data member ends the loop, so an empty list costs one
            // request.
            if (data == null || !data.isArray() || data.size() == 0) {
                break;
            }
            data.forEach(records::add);
            // Without totalRows, the rows read so far count as the total, so the loop stops after
            // one page.
            int totalRows = answer.path("totalRows").asInt(records.size());
            // With totalRows 2500 and pages of 1024, the reads start at rows 0, 1024 and 2048. The
            // loop ends once startRow reaches 2500.
            startRow += data.size();
            if (startRow >= totalRows) {
                break;
            }
        }
        return records;
    }

    private JsonNode execute(String method, String path, String json) {
        RequestBuilder request = RequestBuilder.create(method)
                .setUri(baseAddress + path)
                .setHeader(HttpHeaders.ACCEPT, "application/json");
        if (json != null) {
            request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        int status;
        String answer;
        // The body is read inside the try, so it is consumed before the response closes.
        try (CloseableHttpResponse response = httpClient.execute(request.build())) {
            status = response.getStatusLine().getStatusCode();
            answer = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE,
                    "cannot reach " + baseAddress + ": " + e.getMessage(), e); //no_translate
        }
        AuthenticationInterceptor.debug("HTTP " + status + " for " + method + " " + path);
        if (status < 200 || status >= 300) {
            // The message names the status, method and path, followed by any message texts from
            // the array.
            throw new HpeNimbleApiException(typeOf(status), "HTTP " + status + " for " + method + " " + path + messagesOf(answer)); //no_translate
        }
        try {
            // An empty 2xx body returns null, which convert reads as no data.
            return answer == null || answer.isEmpty() ? null : MAPPER.readTree(answer);
        } catch (IOException e) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.REQUEST_FAILED,
                    "unreadable answer to " + method + " " + path + ": " + e.getMessage(), e); //no_translate
        }
    }

    private static HpeNimbleApiException.ExceptionType typeOf(int status) {
        switch (status) {
            // call reacts to this type by logging in again.
            case 401:
                return HpeNimbleApiException.ExceptionType.UNAUTHENTICATED;
            case 403:
                return HpeNimbleApiException.ExceptionType.UNAUTHORIZED;
            case 404:
                return HpeNimbleApiException.ExceptionType.NOT_FOUND;
            // These gateway and availability statuses count the same as an unreachable array.
            case 502:
            case 503:
            case 504:
                return HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE;
            default:
                return HpeNimbleApiException.ExceptionType.REQUEST_FAILED;
        }
    }

    /**
     * The texts of the "messages" the array adds to an error answer.
     */
    private static String messagesOf(String answer) {
        if (answer == null || answer.isEmpty()) {
            return "";
        }
        try {
            StringBuilder text = new StringBuilder();
            // Each message adds its text, or its code when it has no text: [{text: a}, {code: c}]
            // gives ": a; c".
            for (JsonNode message : MAPPER.readTree(answer).path("messages")) {
                text.append(text.length() == 0 ? ": " : "; ").append(message.path("text").asText(message.path("code").asText("")));
            }
            return text.toString();
        } catch (IOException e) {
            return "";
        }
    }

    private static <T> T convert(JsonNode answer, Class<T> type) {
        JsonNode data = answer == null ? null : answer.get("data");
        // A missing or JSON null data member gives null, which getOne turns into an empty result.
        if (data == null || data.isNull()) {
            return null;
        }
        try {
            return MAPPER.treeToValue(data, type);
        } catch (IOException e) {
            throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.REQUEST_FAILED,
                    "unreadable " + type.getSimpleName() + ": " + e.getMessage(), e); //no_translate
        }
    }

    private static <T> List<T> toList(List<JsonNode> records, Class<T> type) {
        List<T> list = new ArrayList<>(records.size());
        // One unreadable record fails the whole list.
        for (JsonNode record : records) {
            try {
                list.add(MAPPER.treeToValue(record, type));
            } catch (IOException e) {
                throw new HpeNimbleApiException(HpeNimbleApiException.ExceptionType.REQUEST_FAILED,
                        "unreadable " + type.getSimpleName() + ": " + e.getMessage(), e); //no_translate
            }
        }
        return list;
    }

    /**
     * The array expects every body inside a "data" member.
     */
    private static String wrap(Object command) {
        ObjectNode body = MAPPER.createObjectNode();
        // The mapper serializes the command's fields, which are then nested as {data: {...}}.
        body.set("data", MAPPER.valueToTree(command));
        return body.toString();
    }

    private static String offline() {
        ObjectNode body = MAPPER.createObjectNode();
        // Builds the body {data: {online: false}}, which takes a volume or snapshot offline before
        // it is deleted.
        body.putObject("data").put("online", false);
        return body.toString();
    }

    private static String encode(String value) {
        try {
            // Form encoding turns a space into + and a literal + into %2B, so replacing +
            // afterwards changes only the spaces, to %20. A null value encodes as an empty string.
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
