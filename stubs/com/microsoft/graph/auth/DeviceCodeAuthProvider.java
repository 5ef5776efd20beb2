/*
 * Stand-in for com.microsoft.graph.auth.DeviceCodeAuthProvider (the Graph "auth" add-on, which
 * no registry serves in a version that fits the served microsoft-graph 5.x). It runs the OAuth 2.0
 * device authorization grant against the Microsoft identity platform:
 *   - new DeviceCodeAuthProvider() asks the authority's /devicecode endpoint for a user code and
 *     a device code;
 *   - new DeviceCodeAuthProvider(null, deviceCode).requestAccessToken() redeems the device code at
 *     the /token endpoint once the user has signed in, and reads the user name from the ID token;
 *   - new DeviceCodeAuthProvider(accessToken) hands an access token to the Graph client, as the
 *     authentication provider that GraphServiceClient.builder() takes.
 * The application (client) id and the authority come from the system properties
 * "graph.auth.client.id" and "graph.auth.authority" (default
 * https://login.microsoftonline.com/organizations).
 */
package com.microsoft.graph.auth;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.authentication.BaseAuthenticationProvider;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DeviceCodeAuthProvider extends BaseAuthenticationProvider {

	public static final String CLIENT_ID_PROPERTY = "graph.auth.client.id";
	public static final String AUTHORITY_PROPERTY = "graph.auth.authority";
	private static final String DEFAULT_AUTHORITY = "https://login.microsoftonline.com/organizations";
	private static final String SCOPE = "https://graph.microsoft.com/.default offline_access openid profile";
	private static final String DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

	private String accessToken;
	private String deviceCode;
	private String userCode;
	private String username;

	/** Starts a device authorization: asks for a new user code and device code. */
	public DeviceCodeAuthProvider() throws IOException {
		List<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("client_id", clientId()));
		form.add(new BasicNameValuePair("scope", SCOPE));
		JsonObject response = post("/oauth2/v2.0/devicecode", form);
		this.userCode = string(response, "user_code");
		this.deviceCode = string(response, "device_code");
	}

	public DeviceCodeAuthProvider(String accessToken, String deviceCode) {
		this.accessToken = accessToken;
		this.deviceCode = deviceCode;
	}

	public DeviceCodeAuthProvider(String accessToken) {
		this.accessToken = accessToken;
	}

	/** Redeems the device code for an access token; fails while the user has not signed in yet. */
	public void requestAccessToken() throws IOException {
		if (deviceCode == null) {
			throw new IllegalStateException("no device code to redeem");
		}
		List<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("grant_type", DEVICE_CODE_GRANT));
		form.add(new BasicNameValuePair("client_id", clientId()));
		form.add(new BasicNameValuePair("device_code", deviceCode));
		JsonObject response = post("/oauth2/v2.0/token", form);
		this.accessToken = string(response, "access_token");
		this.username = usernameFromIdToken(string(response, "id_token"));
	}

	@Override
	public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
		return CompletableFuture.completedFuture(shouldAuthenticateRequestWithUrl(requestUrl) ? accessToken : null);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getUsername() {
		return username;
	}

	private static String clientId() {
		String clientId = System.getProperty(CLIENT_ID_PROPERTY);
		if (clientId == null || clientId.isEmpty()) {
			throw new IllegalStateException("the application id is not set (system property " + CLIENT_ID_PROPERTY + ")");
		}
		return clientId;
	}

	private static JsonObject post(String path, List<NameValuePair> form) throws IOException {
		String authority = System.getProperty(AUTHORITY_PROPERTY, DEFAULT_AUTHORITY);
		HttpPost post = new HttpPost(authority.replaceAll("/+$", "") + path);
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		try (CloseableHttpClient client = HttpClients.createSystem();
				CloseableHttpResponse response = client.execute(post)) {
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
			if (response.getStatusLine().getStatusCode() >= 400 || json.has("error")) {
				String description = json.has("error_description") ? string(json, "error_description") : string(json, "error");
				throw new IOException(description != null ? description : response.getStatusLine().toString());
			}
			return json;
		}
	}

	private static String string(JsonObject json, String name) {
		JsonElement value = json.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static String usernameFromIdToken(String idToken) {
		if (idToken == null) {
			return null;
		}
		String[] parts = idToken.split("\\.");
		if (parts.length < 2) {
			return null;
		}
		JsonObject claims = JsonParser.parseString(
				new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
		String name = string(claims, "preferred_username");
		return name != null ? name : string(claims, "upn");
	}
}
