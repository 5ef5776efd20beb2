/*
 * Wraps the cluster's REST API in typed calls. Lookups build a path with a field list and a
 * URL-encoded name filter, read every page through getRecordNodes and map the records to DTOs with
 * one shared, lenient ObjectMapper. Every request goes through send, which calls execute and, when
 * the answer names a job, polls that job through waitForJob until it succeeds, fails or runs past
 * an hour. execute adds the Basic header built once in the constructor and turns any non-2xx
 * status into a NetAppApiException carrying the cluster's own error message. An instance holds one
 * pooled HTTP client and no session, so no call order is needed.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppAccountDto;
import com.company.product.lib.netapp.dto.NetAppCloneLunCommand;
import com.company.product.lib.netapp.dto.NetAppCreateSnapshotCommand;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.lib.netapp.dto.NetAppNodeDto;
import com.company.product.lib.netapp.dto.NetAppServerDto;
import com.company.product.lib.netapp.dto.NetAppVolumeDto;
import com.company.product.lib.netapp.exception.NetAppApiException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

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
 * Client of the ONTAP REST API (/api) of one cluster, with basic authentication. Lists are read
 * page by page; calls that the cluster runs as a job wait until the job has ended. The cluster
 * usually presents a certificate it made itself, so the certificate is not checked.
 */
public class NetAppApiAccessor {

    /**
     * Five minutes, used for connecting, for waiting on a pooled connection and for each socket
     * read.
     */
    private static final int TIMEOUT_MS = 5 * 60 * 1000;

    private static final long JOB_POLL_MS = 2000L;

    /**
     * A job still running an hour after waitForJob starts makes it throw a 408 NetAppApiException.
     */
    private static final long JOB_TIMEOUT_MS = 60 * 60 * 1000L;

    /**
     * Unknown fields are skipped, so answers may carry more fields than the DTOs declare.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Shared by every LUN query, so all three fill the same NetAppLunDto fields.
     */
    private static final String LUN_FIELDS = "name,uuid,serial_number,svm";

    /**
     * Holds the scheme, host and optional port; every path is appended to it, including the next
     * links of pages.
     */
    private final String baseAddress;

    /**
     * The full Authorization header value, computed once and sent unchanged with every request.
     */
    private final String authorization;

    private final CloseableHttpClient httpClient;

    public NetAppApiAccessor(NetAppServerDto server) {
        // Only an explicit HTTP choice gives plain http; HTTPS and a null protocol both give
        // https.
        boolean https = server.getProtocolType() != NetAppServerDto.PROTOCOL_TYPE.HTTP;
        // A host containing a colon, such as an IPv6 literal, is put in square brackets so its
        // colon is not read as the port separator. A host already in brackets is left as it is.
        String host = server.getHost() != null && server.getHost().contains(":") && !server.getHost().startsWith("[")
                ? "[" + server.getHost() + "]" : server.getHost();
        // No port is appended when it is null, so the scheme's default port applies.
        this.baseAddress = (https ? "https://" : "http://") + host + (server.getPort() == null ? "" : ":" + server.getPort());
        // A null user name or password counts as empty. For user admin and password pw, the header
        // is Basic followed by the Base64 of admin:pw.
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
                ((server.getUsername() == null ? "" : server.getUsername()) + ":" + (server.getPassword() == null ? "" : server.getPassword()))
                        .getBytes(StandardCharsets.UTF_8));
        HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .build());
        try {
            // The trust strategy accepts every certificate chain and the hostname verifier accepts
            // every name. A failure building the context becomes an unchecked
            // IllegalStateException, so the constructor declares no checked exception.
            builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up TLS: " + e.getMessage(), e); //no_translate
        }
        this.httpClient = builder.build();
    }

    /**
     * The cluster-scoped account of that name with its role; null when there is none.
     */
    public NetAppAccountDto getAccountByName(String name) throws NetAppApiException, IOException {
        // The name filter goes to the server URL-encoded, and the records are still compared by
        // exact name below.
        List<NetAppAccountDto> accounts = getRecords("/api/security/accounts?fields=name,role,owner&name=" + encode(name), NetAppAccountDto.class);
        for (NetAppAccountDto account : accounts) {
            if (name != null && name.equals(account.getName())) {
                return account;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public List<NetAppNodeDto> getNodes() throws NetAppApiException, IOException {
        return getRecords("/api/cluster/nodes?fields=name,uuid,model,version", NetAppNodeDto.class);
    }

    public List<NetAppVolumeDto> getVolumes() throws NetAppApiException, IOException {
        return getRecords("/api/storage/volumes?fields=name,uuid,state,snapshot_count,svm", NetAppVolumeDto.class);
    }

    /**
     * The uuid of the volume of that name; null when there is none.
     */
    public String getVolumeIdByName(String volumeName) throws NetAppApiException, IOException {
        // Only the first match is used; when several volumes match, which one comes first is up to
        // the cluster's order.
        List<NetAppVolumeDto> volumes = getRecords("/api/storage/volumes?fields=name,uuid&name=" + encode(volumeName), NetAppVolumeDto.class);
        return volumes.isEmpty() ? null : volumes.get(0).getUuid();
    }

    public List<NetAppDto> getSnapshots(String volumeId) throws NetAppApiException, IOException {
        return getRecords("/api/storage/volumes/" + encode(volumeId) + "/snapshots?fields=name,uuid", NetAppDto.class);
    }

    /**
     * The snapshot of that name on the volume; null when there is none.
     */
    public NetAppDto getSnapshotByName(String volumeId, String snapshotName) throws NetAppApiException, IOException {
        List<NetAppDto> snapshots = getRecords("/api/storage/volumes/" + encode(volumeId) + "/snapshots?fields=name,uuid&name="
                + encode(snapshotName), NetAppDto.class);
        return snapshots.isEmpty() ? null : snapshots.get(0);
    }

    public void createSnapshot(String volumeId, NetAppCreateSnapshotCommand command) throws NetAppApiException, IOException {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("name", command.getName());
        // Only the name is sent. If the cluster answers with a job, send waits for it to end
        // before this method returns.
        send("POST", "/api/storage/volumes/" + encode(volumeId) + "/snapshots", body.toString());
    }

    /**
     * A snapshot that is not there (any more) is left alone.
     */
    public void deleteSnapshot(String volumeId, String snapshotName) throws NetAppApiException, IOException {
        // The lookup by name gives the uuid that the DELETE path needs, and lets a missing
        // snapshot end without a call.
        NetAppDto snapshot = getSnapshotByName(volumeId, snapshotName);
        if (snapshot != null) {
            send("DELETE", "/api/storage/volumes/" + encode(volumeId) + "/snapshots/" + encode(snapshot.getUuid()), null);
        }
    }

    public List<NetAppLunDto> getLuns() throws NetAppApiException, IOException {
        return getRecords("/api/storage/luns?fields=" + LUN_FIELDS, NetAppLunDto.class);
    }

    /**
     * The LUN of that path name; null when there is none.
     */
    public NetAppLunDto getLunByName(String lunName) throws NetAppApiException, IOException {
        List<NetAppLunDto> luns = getRecords("/api/storage/luns?fields=" + LUN_FIELDS + "&name=" + encode(lunName), NetAppLunDto.class);
        return luns.isEmpty() ? null : luns.get(0);
    }

    public NetAppLunDto getLunById(String lunId) throws NetAppApiException, IOException {
        // Reads a single object rather than a page, so it uses send instead of getRecords. A
        // missing LUN gives a 404 NetAppApiException; null comes only from an empty body.
        JsonNode lun = send("GET", "/api/storage/luns/" + encode(lunId) + "?fields=" + LUN_FIELDS, null);
        return lun == null ? null : MAPPER.treeToValue(lun, NetAppLunDto.class);
    }

    public void deleteLun(String lunId) throws NetAppApiException, IOException {
        send("DELETE", "/api/storage/luns/" + encode(lunId), null);
    }

    /**
     * Makes the new LUN as a clone of the source LUN in the given SVM.
     */
    public void cloneLunWithSnapshot(NetAppCloneLunCommand command) throws NetAppApiException, IOException {
        ObjectNode body = MAPPER.createObjectNode();
        // The body reads {name, svm: {uuid}, clone: {source: {name}}}, so the source is addressed
        // by its path name, not by uuid.
        body.put("name", command.getName());
        body.putObject("svm").put("uuid", command.getSvmId());
        body.putObject("clone").putObject("source").put("name", command.getSourceName());
        send("POST", "/api/storage/luns", body.toString());
    }

    /**
     * Maps the LUN of the target name to the initiator groups that the source LUN is mapped to,
     * so the same hosts see it. A source LUN without a mapping fails.
     */
    public void createLunMap(String sourceLunUuid, String targetLunName) throws NetAppApiException, IOException {
        // The source's maps are read as raw JSON through getRecordNodes, since only their nested
        // svm and igroup uuids are needed.
        List<JsonNode> maps = getRecordNodes("/api/protocols/san/lun-maps?fields=svm,igroup,lun&lun.uuid=" + encode(sourceLunUuid));
        if (maps.isEmpty()) {
            throw new NetAppApiException(404, "LUN " + sourceLunUuid + " is not mapped to any initiator group"); //no_translate
        }
        // Sends one POST per source map, each in that map's SVM. If a later POST fails, the maps
        // already made stay in place.
        for (JsonNode map : maps) {
            ObjectNode body = MAPPER.createObjectNode();
            // path and asText give an empty string where a uuid is missing, instead of a null
            // pointer.
            body.putObject("svm").put("uuid", map.path("svm").path("uuid").asText());
            body.putObject("lun").put("name", targetLunName);
            body.putObject("igroup").put("uuid", map.path("igroup").path("uuid").asText());
            send("POST", "/api/protocols/san/lun-maps", body.toString());
        }
    }

    // ------------------------------------------------------------------ helpers

    private <T> List<T> getRecords(String path, Class<T> type) throws NetAppApiException, IOException {
        // Each record is mapped on its own. One record that does not fit the type throws Jackson's
        // exception, an IOException, and ends the whole read.
        List<T> records = new ArrayList<>();
        for (JsonNode record : getRecordNodes(path)) {
            records.add(MAPPER.treeToValue(record, type));
        }
        return records;
    }

    /**
     * All records of a collection, following the "next" links page by page.
     */
    private List<JsonNode> getRecordNodes(String path) throws NetAppApiException, IOException {
        List<JsonNode> records = new ArrayList<>();
        // Starts from the given path, then follows each page's next link; a page with no records
        // array adds nothing.
        String next = path;
        while (next != null) {
            JsonNode page = send("GET", next, null);
            // An empty body ends the read with the records collected so far.
            if (page == null) {
                break;
            }
            page.path("records").forEach(records::add);
            JsonNode href = page.path("_links").path("next").path("href");
            // A missing, null or empty next href marks the last page. For example, a two-page list
            // stops once the second page has no _links.next.
            next = href.isMissingNode() || href.isNull() || href.asText().isEmpty() ? null : href.asText();
        }
        return records;
    }

    /**
     * Sends the call; an answer that names a job is followed until the job has ended.
     */
    private JsonNode send(String method, String path, String json) throws NetAppApiException, IOException {
        JsonNode answer = execute(method, path, json);
        // Only an object with a job.uuid starts a wait; GET pages and plain answers return at
        // once.
        JsonNode job = answer == null ? null : answer.get("job");
        if (job != null && job.hasNonNull("uuid")) {
            waitForJob(job.get("uuid").asText());
        }
        // Returns the first answer, not the job's final state.
        return answer;
    }

    private void waitForJob(String jobUuid) throws NetAppApiException, IOException {
        long deadline = System.currentTimeMillis() + JOB_TIMEOUT_MS;
        while (true) {
            // Polls through execute directly rather than send, so reading the status can never
            // start another wait.
            JsonNode job = execute("GET", "/api/cluster/jobs/" + encode(jobUuid) + "?fields=state,message,code", null);
            // A null answer or a missing state counts as still running.
            String state = job == null ? null : job.path("state").asText(null);
            if ("success".equals(state)) {
                return;
            }
            if ("failure".equals(state)) {
                // Uses the job's own code and message, falling back to 500 and a generic text.
                throw new NetAppApiException(job.path("code").asInt(500), job.path("message").asText("job " + jobUuid + " failed")); //no_translate
            }
            // The deadline is checked only after success and failure, so a job that ended right at
            // the deadline is still reported by its outcome.
            if (System.currentTimeMillis() > deadline) {
                throw new NetAppApiException(408, "job " + jobUuid + " did not end in time"); //no_translate
            }
            try {
                // With a 2 s pause, the hour allows at most about 1800 polls.
                Thread.sleep(JOB_POLL_MS);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so callers up the stack still see it, then ends
                // the wait as an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while waiting for job " + jobUuid, e); //no_translate
            }
        }
    }

    private JsonNode execute(String method, String path, String json) throws NetAppApiException, IOException {
        RequestBuilder request = RequestBuilder.create(method)
                .setUri(baseAddress + path)
                .setHeader(HttpHeaders.ACCEPT, "application/json")
                .setHeader(HttpHeaders.AUTHORIZATION, authorization);
        // Only calls with a body send one, as application/json.
        if (json != null) {
            request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        // try-with-resources closes the response and releases the pooled connection; network
        // errors leave as IOException.
        try (CloseableHttpResponse response = httpClient.execute(request.build())) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that an error answer's text can feed the
            // exception message.
            String answer = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new NetAppApiException(status, errorMessage(answer, response.getStatusLine().getReasonPhrase()));
            }
            // An empty or absent 2xx body returns null, which callers treat as no data.
            return answer == null || answer.isEmpty() ? null : MAPPER.readTree(answer);
        }
    }

    /**
     * The "error.message" of an ONTAP error answer, else the status line's text.
     */
    private static String errorMessage(String answer, String reason) {
        // A body that is not JSON, or has no error.message, falls back to the reason phrase, for
        // example Not Found for a 404.
        if (answer != null && !answer.isEmpty()) {
            try {
                JsonNode message = MAPPER.readTree(answer).path("error").path("message");
                if (!message.isMissingNode() && !message.isNull()) {
                    return message.asText();
                }
            } catch (IOException ignored) {
                // not JSON: fall back to the status line
            }
        }
        return reason;
    }

    private static String encode(String value) {
        try {
            // Form encoding turns a space into + and a literal + into %2B. Replacing + afterwards
            // therefore changes only the spaces, to %20: snap 1+a becomes snap%201%2Ba. A null
            // value encodes as an empty string.
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset in every Java runtime, so this branch is not expected to
            // be reached.
            throw new IllegalStateException(e);
        }
    }
}
