/*
 * discoverTags fills context.getTags() by tag id. discoverVmTags reads that map first and falls
 * back to a stored-tag query for ids missing from it. Every REST exchange runs inside withRetry,
 * with a RestSession opened per attempt and closed by try-with-resources. Each method does all its
 * REST reading first and then stores everything in one write block, so a REST failure stores
 * nothing.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.TagServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.vmware.vapi.std.errors.ServiceUnavailable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Discovers the vSphere tags of a vCenter and the tags attached to its VMs, through the vSphere
 * Automation REST API of the vCenter (https://host/rest/com/vmware/cis/...), logged in with the
 * credentials of the discovery item. Tags are stored per discovery item and kept in the context
 * by tag id. A vCenter reached through a proxy transporter is not asked for tags.
 */
@Service
public class TagService {

	/**
	 * With 3 attempts and a 5000 ms delay, a call that keeps failing retryably is tried three
	 * times with two 5 s waits between the tries.
	 */
	private static final int MAX_ATTEMPTS = 3;
	private static final long RETRY_DELAY_MILLIS = 5000;
	/**
	 * Applied as both the connect and the read timeout of every request.
	 */
	private static final int TIMEOUT_MILLIS = 60000;
	/**
	 * read turns this status into ServiceUnavailable, which withRetry repeats if
	 * VmwareUtils.shouldRetryTagDiscovery accepts it. Other codes outside 200 to 299 become
	 * IOException.
	 */
	private static final int SERVICE_UNAVAILABLE = 503;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	/**
	 * Stores every tag the vCenter knows, under the item of the context. Tags of the item that
	 * the vCenter no longer has are marked NOT_FOUND.
	 */
	public void discoverTags(DiscoveryContext context) throws TagServiceException {
		try {
			final VmwareDiscoveryItem di = context.getDi();
			// Returns before any session is opened, so stored tags keep their condition.
			if (di.hasProxyTransporter()) {
				alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.tag.skip.proxy");
				return;
			}
			// One list call plus one get per tag, all in one session. A retry opens a new session
			// and starts the list over, so a partial result is never used.
			Map<String, String> names = withRetry(() -> {
				try (RestSession session = new RestSession(di)) {
					Map<String, String> result = new HashMap<>();
					for (JsonElement id : session.get("/rest/com/vmware/cis/tagging/tag").getAsJsonArray()) {
						String tagId = id.getAsString();
						JsonObject tag = session.get("/rest/com/vmware/cis/tagging/tag/id:" + encode(tagId)).getAsJsonObject();
						result.put(tagId, tag.get("name").getAsString());
					}
					return result;
				}
			});

			// Runs only after every REST call has succeeded.
			gr.write(() -> {
				VmwareDiscoveryItem localDi = gr.reattach(di);
				List<Tag> stored = gr.getMultipleByAttribute(Tag.class, null, Tag.COLUMN_DISCOVERY_ITEM, localDi);
				Map<String, Tag> byTagId = new HashMap<>();
				for (Tag tag : stored) {
					byTagId.put(tag.getTagId(), tag);
				}
				for (Map.Entry<String, String> entry : names.entrySet()) {
					// remove takes each reported tag out of byTagId, so what is left afterwards
					// are the stored tags the vCenter no longer reports. For example, with stored
					// tags a and b and reported tags b and c, b is updated, c is added and a is
					// marked NOT_FOUND.
					Tag tag = byTagId.remove(entry.getKey());
					if (tag == null) {
						// A new tag gets the pass timestamp as added. An existing tag keeps its
						// own.
						tag = new Tag().setTagId(entry.getKey()).setDiscoveryItem(localDi).setAdded(context.getTimestamp());
					}
					tag.setName(entry.getValue()).setUpdated(context.getTimestamp());
					// A tag reported again after being NOT_FOUND goes back to NORMAL.
					tag.setCondition(Hierarchical.CONDITION.NORMAL);
					tag = gr.save(tag);
					// The instance returned by save is the one put into the context.
					context.getTags().put(tag.getTagId(), tag);
				}
				for (Tag gone : byTagId.values()) {
					gone.setCondition(Hierarchical.CONDITION.NOT_FOUND);
					gr.save(gone);
				}
			});
			alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.tag.found", names.size());
		} catch (Throwable t) {
			throw new TagServiceException(t);
		}
	}

	/**
	 * Sets on the VM the tags the vCenter reports attached to it. A failure is logged and leaves
	 * the tags of the VM as they were.
	 */
	public void discoverVmTags(VirtualMachine vm, com.vmware.vim25.mo.VirtualMachine rawVm, DiscoveryContext context) {
		// Wraps the single VM in a map so both forms share one path.
		Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap = new HashMap<>();
		vmMap.put(vm, rawVm);
		discoverVmTags(vmMap, context);
	}

	public void discoverVmTags(Map<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> vmMap, DiscoveryContext context) {
		final VmwareDiscoveryItem di = context.getDi();
		// For an empty map, a context without an item, or a proxy item, nothing is done and no
		// session is opened.
		if (vmMap.isEmpty() || di == null || di.hasProxyTransporter()) {
			return;
		}
		try {
			Map<VirtualMachine, List<String>> attached = withRetry(() -> {
				try (RestSession session = new RestSession(di)) {
					Map<VirtualMachine, List<String>> result = new HashMap<>();
					for (Map.Entry<VirtualMachine, com.vmware.vim25.mo.VirtualMachine> entry : vmMap.entrySet()) {
						JsonObject objectId = new JsonObject();
						// The VM is named to the API by its managed object id, with type
						// VirtualMachine.
						objectId.addProperty("id", entry.getValue().getMOR().getVal());
						objectId.addProperty("type", "VirtualMachine");
						JsonObject body = new JsonObject();
						body.add("object_id", objectId);
						List<String> tagIds = new ArrayList<>();
						// One list-attached-tags POST per VM, all in one session. A retryable
						// failure on any VM repeats the whole batch.
						for (JsonElement id : session.post("/rest/com/vmware/cis/tagging/tag-association?~action=list-attached-tags", body)
								.getAsJsonArray()) {
							tagIds.add(id.getAsString());
						}
						result.put(entry.getKey(), tagIds);
					}
					return result;
				}
			});

			gr.write(() -> {
				for (Map.Entry<VirtualMachine, List<String>> entry : attached.entrySet()) {
					VirtualMachine localVm = gr.reattach(entry.getKey());
					List<Tag> tags = new ArrayList<>();
					for (String tagId : entry.getValue()) {
						// Tag ids are resolved from the context first, then from the stored tags
						// of this item. Ids known to neither are dropped, so the list holds only
						// stored tags.
						Tag tag = context.getTags().get(tagId);
						if (tag == null) {
							tag = gr.getSingleByAttribute(Tag.class, null, Tag.COLUMN_DISCOVERY_ITEM, gr.reattach(di), Tag.COLUMN_TAG_ID, tagId);
						}
						if (tag != null) {
							tags.add(gr.reattach(tag));
						}
					}
					// The list replaces the VM's tags. A VM with no attached tags gets an empty
					// list.
					localVm.setTags(tags);
					gr.save(localVm);
				}
			});
		} catch (Throwable t) {
			// The method never throws to its caller. A failure before the write block leaves every
			// VM's tags unchanged.
			alerter.l7error("vmware.services.vm.discover.tag.failed", di.getName(), t.getMessage());
			alerter.error(t);
		}
	}

	/**
	 * Lets the REST lambdas throw checked exceptions through withRetry.
	 */
	private interface RestCall<T> {
		T call() throws Exception;
	}

	/**
	 * A vCenter that answers that its tagging service is unavailable is asked again, a few times.
	 */
	private <T> T withRetry(RestCall<T> call) throws Exception {
		// attempt counts from 1. The loop ends only by returning a value or by rethrowing.
		for (int attempt = 1;; attempt++) {
			try {
				return call.call();
			} catch (Exception e) {
				// For example, answers of 503, 503 and then success return on attempt 3 after two
				// waits. Three 503 answers rethrow the third ServiceUnavailable.
				if (attempt >= MAX_ATTEMPTS || !VmwareUtils.shouldRetryTagDiscovery(e)) {
					throw e;
				}
				alerter.l7warn("vmware.services.discovery.tag.retry", attempt, e.getMessage());
				Thread.sleep(RETRY_DELAY_MILLIS);
			}
		}
	}

	private static String encode(String value) throws IOException {
		// Tag ids go into a URL path, so they are encoded first. The charset-name overload throws
		// UnsupportedEncodingException, which is an IOException.
		return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
	}

	/**
	 * A session of the vSphere Automation REST API, opened with the item's user and closed on
	 * close().
	 */
	private static class RestSession implements AutoCloseable {

		private final String baseUrl;
		private final String sessionId;

		RestSession(VmwareDiscoveryItem di) throws Exception {
			// The port is appended only when set. With a null port, the https default port
			// applies.
			this.baseUrl = "https://" + di.getHost() + (di.getPort() == null ? "" : ":" + di.getPort());
			// The credentials are sent only on the login call. Later calls carry just the session
			// id.
			String credentials = Base64.getEncoder()
					.encodeToString((di.getUsername() + ":" + di.getPassword()).getBytes(StandardCharsets.UTF_8));
			HttpURLConnection connection = open("/rest/com/vmware/cis/session", "POST", null);
			connection.setRequestProperty("Authorization", "Basic " + credentials);
			connection.setDoOutput(true);
			// The login POST is sent with an empty body.
			connection.getOutputStream().close();
			// The value member of the login answer is the session id, sent as
			// vmware-api-session-id on every later call.
			this.sessionId = read(connection).getAsString();
		}

		JsonElement get(String path) throws Exception {
			return read(open(path, "GET", sessionId));
		}

		JsonElement post(String path, JsonObject body) throws Exception {
			HttpURLConnection connection = open(path, "POST", sessionId);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return read(connection);
		}

		@Override
		public void close() {
			try {
				HttpURLConnection connection = open("/rest/com/vmware/cis/session", "DELETE", sessionId);
				// Reading the response code makes the DELETE request go out before the disconnect.
				connection.getResponseCode();
				connection.disconnect();
			} catch (Exception ignored) {
				// the session expires on the vCenter by itself
			}
		}

		private HttpURLConnection open(String path, String method, String session) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
			if (connection instanceof HttpsURLConnection) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier((hostname, sslSession) -> true);
			}
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			// Only the login call is opened without a session.
			if (session != null) {
				connection.setRequestProperty("vmware-api-session-id", session);
			}
			return connection;
		}

		/**
		 * The "value" member of the answer.
		 */
		private static JsonElement read(HttpURLConnection connection) throws IOException {
			// The status is checked before the body is read, so a 503 stays distinguishable from
			// other failures for withRetry.
			int code = connection.getResponseCode();
			if (code == SERVICE_UNAVAILABLE) {
				throw new ServiceUnavailable(connection.getURL() + ": " + connection.getResponseMessage());
			}
			if (code < 200 || code >= 300) {
				throw new IOException(connection.getURL() + ": HTTP " + code + " " + connection.getResponseMessage());
			}
			try (InputStream in = connection.getInputStream()) {
				JsonElement answer = JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8));
				// An answer that is not an object with a value member becomes an empty JSON array.
				// For example, {"value":["t1","t2"]} yields ["t1","t2"], while {} yields [].
				return answer.isJsonObject() && answer.getAsJsonObject().has("value") ? answer.getAsJsonObject().get("value")
						: new JsonArray();
			}
		}
	}

	/**
	 * The vCenter is reached with the certificate it has, as its vSphere connection is.
	 */
	private static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
