/*
 * Creates dynamic proxies for API interfaces whose method calls travel as Ext Direct JSON posts to
 * one router URL. build makes one Gson from the configured type adaptors and sends every
 * non-Object method to call. call turns the arguments into a JSON array, tags the request with the
 * next tid and with sid and client, posts it and decodes either a result or a reported exception.
 * Settings other than the type adaptors are read at call time, so a setter used after build
 * changes later calls of proxies already built. Each post opens and closes its own HTTP client.
 */
package com.company.product.direct.client;

import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Builds clients of the API interfaces that call a remote Ext Direct router over HTTP: each call
 * of a method is posted as one Ext Direct request (the action is the interface's simple name) and
 * its result read back. A failure the router reports is thrown as the method's first declared
 * exception when that has a constructor taking a message.
 */
public class ExtDirectAdaptorBuilder {

    private final String routerUrl;
    /**
     * Milliseconds; bounds both connecting and waiting for a connection from the client's pool.
     */
    private int connectTimeout = 5000;
    /**
     * Milliseconds of silence allowed while waiting for data; 120000 is two minutes.
     */
    private int socketTimeout = 120000;
    /**
     * Null leaves the HTTP client's default SSL setup in place.
     */
    private SSLContext sslContext;
    private String sid;
    private String client;
    /**
     * Read only when build runs; null or a list is passed to ExtDirectUtils.createGson.
     */
    private List<RuntimeTypeAdaptor> typeAdaptors;
    /**
     * LinkedHashMap sends headers in insertion order; adding a name again replaces its earlier
     * value, so each name goes out once.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Shared by every proxy this builder creates; incrementAndGet makes the first call use 1 and
     * keeps numbers distinct across threads.
     */
    private final AtomicInteger tid = new AtomicInteger();

    /**
     * @param routerUrl e.g. https://host:4443/c/router
     */
    public ExtDirectAdaptorBuilder(String routerUrl) {
        this.routerUrl = routerUrl;
    }

    public ExtDirectAdaptorBuilder setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public ExtDirectAdaptorBuilder setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public ExtDirectAdaptorBuilder setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    public ExtDirectAdaptorBuilder setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public ExtDirectAdaptorBuilder setClient(String client) {
        this.client = client;
        return this;
    }

    public ExtDirectAdaptorBuilder setTypeAdaptors(List<RuntimeTypeAdaptor> typeAdaptors) {
        this.typeAdaptors = typeAdaptors;
        return this;
    }

    /**
     * Applies to every later post, including posts of proxies built earlier.
     */
    public ExtDirectAdaptorBuilder addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public String getRouterUrl() {
        return routerUrl;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> api) {
        // Made once per proxy, so a later setTypeAdaptors call doesn't change how this proxy
        // serializes.
        final Gson gson = ExtDirectUtils.createGson(typeAdaptors);
        InvocationHandler handler = (proxy, method, args) -> {
            // toString, hashCode and equals run locally on this builder rather than remotely, so a
            // proxy reports the builder's values for them.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // The interface's simple name is the action, so interfaces with the same simple name
            // in different packages reach the same action.
            return call(gson, api.getSimpleName(), method, args);
        };
        // Uses the interface's class loader and implements only that one interface.
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, handler);
    }

    private Object call(Gson gson, String action, Method method, Object[] args) throws Throwable {
        JsonArray data = new JsonArray();
        // args is null for a method without parameters, which sends an empty data array.
        if (args != null) {
            for (Object arg : args) {
                // One array element per argument, in parameter order; a null argument becomes JSON
                // null.
                data.add(gson.toJsonTree(arg));
            }
        }
        // Only the method name is sent, not its parameter types, so overloads that share a name
        // look the same to the router.
        ExtDirectApiRequest request = new ExtDirectApiRequest()
                .setAction(action)
                .setMethod(method.getName())
                .setData(data)
                .setTid(tid.incrementAndGet())
                .setSid(sid)
                .setClient(client);

        String responseText = post(gson.toJson(request));
        JsonElement element = JsonParser.parseString(responseText);
        // A reply that is an array is read through its first element only, since each post carries
        // one request; an empty array throws IndexOutOfBoundsException, and a reply that is
        // neither array nor object throws IllegalStateException.
        JsonObject object = element.isJsonArray() ? element.getAsJsonArray().get(0).getAsJsonObject() : element.getAsJsonObject();
        // A missing type counts as success, and the reply is then read as a result.
        if (ExtDirectApiResponse.TYPE_EXCEPTION.equals(object.has("type") ? object.get("type").getAsString() : null)) {
            // A missing or JSON-null message falls back to the text "remote call failed".
            String message = object.has("message") && !object.get("message").isJsonNull() ? object.get("message").getAsString() : "remote call failed";
            // toDeclaredException yields either a declared exception or an unchecked one, so the
            // proxy passes it to the caller without wrapping.
            throw toDeclaredException(method, message);
        }
        JsonElement result = object.get("result");
        // void methods and missing or null results return a default: null for object types, and
        // for primitives Gson parses false or 0 into the return type, because null for a primitive
        // would make the proxy throw NullPointerException; a long method with a null result
        // returns 0L.
        if (method.getReturnType() == void.class || result == null || result.isJsonNull()) {
            return method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                    ? gson.fromJson(method.getReturnType() == boolean.class ? "false" : "0", method.getReturnType()) : null;
        }
        // The generic return type keeps type arguments, so a List<String> result decodes into
        // strings rather than plain JSON values.
        return gson.fromJson(result, method.getGenericReturnType());
    }

    private String post(String json) throws IOException {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
        // A new client for each call, so no connection is reused between calls; try-with-resources
        // closes it after the post.
        HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(config);
        if (sslContext != null) {
            builder.setSSLContext(sslContext);
        }
        try (CloseableHttpClient httpClient = builder.build()) {
            HttpPost post = new HttpPost(routerUrl);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                post.addHeader(header.getKey(), header.getValue());
            }
            post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                // The body is read before the status check; a response without an entity reads as
                // an empty string.
                String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
                // Any status outside 200 to 299, such as 302 or 500, becomes an IOException naming
                // the status and URL, and the body is dropped.
                if (status / 100 != 2) {
                    throw new IOException("HTTP " + status + " from " + routerUrl);
                }
                return body;
            }
        } catch (ConnectTimeoutException e) {
            // Connect timeouts become RpcConnectTimeoutException and refused connections
            // RpcHttpHostConnectException, each with the original as cause; other IOExceptions,
            // such as a read timeout, pass through unchanged.
            throw new RpcConnectTimeoutException(e.getMessage(), e);
        } catch (HttpHostConnectException e) {
            throw new RpcHttpHostConnectException(e.getMessage(), e);
        }
    }

    private static Throwable toDeclaredException(Method method, String message) {
        // Declared exceptions are tried in declaration order and the first with a public String
        // constructor wins; abstract types, types without such a constructor and constructors that
        // throw all raise ReflectiveOperationException and are skipped.
        for (Class<?> type : method.getExceptionTypes()) {
            try {
                Constructor<?> constructor = type.getConstructor(String.class);
                return (Throwable) constructor.newInstance(message);
            } catch (ReflectiveOperationException e) {
                // try the next declared exception
            }
        }
        // A method declaring no usable exception type, or none at all, gets an
        // IllegalStateException carrying the remote message.
        return new IllegalStateException(message);
    }
}
