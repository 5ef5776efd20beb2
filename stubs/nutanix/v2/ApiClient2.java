/*
 * Stand-in for nutanix.v2.ApiClient2 (the generated Nutanix Prism v2 REST client, which no registry
 * serves): sends the REST requests of the io.swagger.client.api classes to the Prism address the
 * program sets (setBasePath), over the served Apache HttpClient, with JSON mapped by the served
 * Gson (snake_case names, as the Prism API writes them).
 */
package nutanix.v2;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import nutanix.v2.auth.Authentication;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class ApiClient2 {

	private static volatile boolean debugMode;
	private static volatile Logger debugLogger;

	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();

	private final Map<String, Authentication> authentications = new LinkedHashMap<>();
	private final CloseableHttpClient httpClient;
	private String basePath;

	/**
	 * @param connectTimeout milliseconds to open the connection
	 * @param readTimeout    milliseconds to wait for an answer
	 * @param writeTimeout   milliseconds to wait for a free connection
	 * @param verifyingSsl   whether the server certificate must be trusted (Prism usually has one it made itself)
	 */
	public ApiClient2(int connectTimeout, int readTimeout, int writeTimeout, boolean verifyingSsl) {
		HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
				.setConnectTimeout(connectTimeout)
				.setSocketTimeout(readTimeout)
				.setConnectionRequestTimeout(writeTimeout)
				.build());
		if (!verifyingSsl) {
			try {
				builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build())
						.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
			} catch (Exception e) {
				throw new IllegalStateException("cannot set up TLS: " + e.getMessage(), e);
			}
		}
		this.httpClient = builder.build();
	}

	/** Requests and answers are dumped to the logger while debug mode is on. */
	public static void setDebugMode(boolean debugMode, Logger logger) {
		ApiClient2.debugMode = debugMode;
		ApiClient2.debugLogger = logger;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public Map<String, Authentication> getAuthentications() {
		return authentications;
	}

	/**
	 * Sends a request and maps the JSON answer onto the return type (nothing for a null type).
	 * Query parameters with a null value are left out.
	 */
	public <T> T invokeAPI(String method, String path, Map<String, Object> query, Object body, Type returnType) throws ApiException {
		if (basePath == null) {
			throw new ApiException("no base path set", null);
		}
		RequestBuilder request;
		try {
			URIBuilder uri = new URIBuilder(basePath.replaceAll("/+$", "") + path);
			if (query != null) {
				for (Map.Entry<String, Object> parameter : query.entrySet()) {
					if (parameter.getValue() != null) {
						uri.addParameter(parameter.getKey(), String.valueOf(parameter.getValue()));
					}
				}
			}
			request = RequestBuilder.create(method).setUri(uri.build());
		} catch (URISyntaxException e) {
			throw new ApiException("bad request address: " + e.getMessage(), e);
		}
		request.setHeader(HttpHeaders.ACCEPT, "application/json");
		String json = body == null ? null : GSON.toJson(body);
		if (json != null) {
			request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		}
		org.apache.http.client.methods.HttpUriRequest httpRequest = request.build();
		for (Authentication authentication : authentications.values()) {
			authentication.applyTo(httpRequest);
		}
		debug(method + " " + httpRequest.getURI() + (json != null ? " " + json : ""));
		int status;
		String answer;
		try (CloseableHttpResponse response = httpClient.execute(httpRequest)) {
			status = response.getStatusLine().getStatusCode();
			answer = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ApiException(e.getMessage(), e);
		}
		debug("HTTP " + status + " " + answer);
		if (status < 200 || status >= 300) {
			throw new ApiException(status, "HTTP " + status + " for " + method + " " + path, answer);
		}
		if (returnType == null || answer == null || answer.isEmpty()) {
			return null;
		}
		try {
			return GSON.fromJson(answer, returnType);
		} catch (JsonParseException e) {
			throw new ApiException("unreadable answer to " + method + " " + path + ": " + e.getMessage(), e);
		}
	}

	private static void debug(String message) {
		Logger logger = debugLogger;
		if (debugMode && logger != null) {
			logger.log(Level.INFO, "Nutanix API: " + message);
		}
	}
}
