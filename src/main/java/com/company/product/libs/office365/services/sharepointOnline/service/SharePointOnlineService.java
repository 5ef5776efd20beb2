/*
 * Reads JSON from SharePoint REST endpoints over HttpURLConnection. getSiteUsers builds the
 * endpoint URL and hands it to get. get sends an authorised GET and turns any status of 400 or
 * above, or any failure, into SharePointOnlineServiceException. The helpers read the body as UTF-8
 * and pull out string fields. No state is shared between calls except the host and the token
 * supplier.
 */
package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * A client of the SharePoint Online REST API of one SharePoint host (for example
 * contoso.sharepoint.com). Each request carries a bearer token for that host, taken from the token
 * supplier when the request is made.
 */
public class SharePointOnlineService {

    /**
     * Both timeouts are in milliseconds: 60 seconds to connect and 5 minutes to read the body.
     */
    private static final int CONNECT_TIMEOUT = 60_000;
    private static final int READ_TIMEOUT = 300_000;
    /**
     * PrincipalType 1 is a user; groups and security groups are left out.
     */
    private static final int PRINCIPAL_TYPE_USER = 1;

    /**
     * Kept only for getHost; requests go to whatever full site URL the caller passes.
     */
    private final String host;
    /**
     * Called once per request, so a refreshed token takes effect without building a new service.
     */
    private final Supplier<String> accessTokenSupplier;

    public SharePointOnlineService(String host, Supplier<String> accessTokenSupplier) {
        this.host = host;
        this.accessTokenSupplier = accessTokenSupplier;
    }

    public String getHost() {
        return host;
    }

    /**
     * The e-mail addresses (or, without one, the user principal names) of the users of the site
     * collection that the site belongs to, as /_api/web/siteusers lists them.
     */
    public List<String> getSiteUsers(String siteUrl) throws SharePointOnlineServiceException {
        // trimSlash stops a trailing slash, as in ".../sites/a/", from producing a double slash
        // before "_api".
        JsonObject response = get(trimSlash(siteUrl) + "/_api/web/siteusers");
        List<String> users = new ArrayList<>();
        JsonElement value = response.get("value");
        // A missing or non-array "value" gives an empty list rather than an error.
        if (value != null && value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (JsonElement element : array) {
                JsonObject user = element.getAsJsonObject();
                // Entries with no PrincipalType are kept; only an explicit type other than 1 is
                // skipped.
                if (user.has("PrincipalType") && user.get("PrincipalType").getAsInt() != PRINCIPAL_TYPE_USER) {
                    continue;
                }
                String email = getString(user, "Email");
                String login = getString(user, "UserPrincipalName");
                // An empty Email falls back to UserPrincipalName; entries with neither are
                // dropped, and duplicates are not removed.
                if (email != null && !email.isEmpty()) {
                    users.add(email);
                } else if (login != null && !login.isEmpty()) {
                    users.add(login);
                }
            }
        }
        return users;
    }

    /**
     * Sends one GET and returns the top-level JSON object; any error status, I/O error or
     * unparsable body ends in SharePointOnlineServiceException.
     */
    private JsonObject get(String url) throws SharePointOnlineServiceException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            // With odata=nometadata the service answers plain JSON, so the list sits directly
            // under "value", where getSiteUsers looks for it.
            connection.setRequestProperty("Accept", "application/json;odata=nometadata");
            connection.setRequestProperty("Authorization", "Bearer " + accessTokenSupplier.get());
            int status = connection.getResponseCode();
            // For error statuses the body is on the error stream, so it can go into the exception
            // message.
            String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400) {
                // For example a 404 yields "HTTP 404 <url>: <body>", and SharePointUtils matches
                // on that "HTTP 404" prefix.
                throw new SharePointOnlineServiceException("HTTP " + status + " " + url + ": " + body);
            }
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (SharePointOnlineServiceException e) {
            throw e;
        } catch (Exception e) {
            // Covers bad URLs, I/O errors, malformed JSON and a body that is not an object, each
            // kept as the cause.
            throw new SharePointOnlineServiceException(url, e);
        } finally {
            if (connection != null) {
                // Runs on success and on every failure, so no connection stays open.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream inputStream) throws IOException {
        // getErrorStream can return null when the response has no body; this yields an empty
        // string instead.
        if (inputStream == null) {
            return "";
        }
        try (InputStream in = inputStream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole body is buffered before it is decoded as UTF-8, so a multi-byte character
            // split across reads is still decoded intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A JSON null is treated like an absent field; getAsString turns a number or boolean into
        // text.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String trimSlash(String url) {
        // Removes at most one trailing slash; a null url throws NullPointerException.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
