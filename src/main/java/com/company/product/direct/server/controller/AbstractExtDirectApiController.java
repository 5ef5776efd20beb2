/*
 * Builds a JSON descriptor from the actions and methods that RemotingSupportService reports, and
 * serves it as a JavaScript file that the pages run before they make calls. createDescriptor turns
 * each action's methods into JSON objects. handleGetIndex adds the security headers, wraps the
 * JSON in a script and writes the UTF-8 bytes to the response itself. The class is abstract, so a
 * subclass exposes handleGetIndex.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.web.HttpHeaderUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Writes the Ext Direct API descriptor that the pages load: a script that sets
 * {@value #API_VARIABLE} to the router's URL and its actions with their methods.
 */
public abstract class AbstractExtDirectApiController {

    public static final String API_VARIABLE = "Ext.app.REMOTING_API";
    public static final String ROUTER_URL = "router";

    @Autowired
    protected RemotingSupportService remotingSupportService;

    private final Gson gson = new Gson();

    /**
     * The descriptor as JSON.
     */
    protected JsonObject createDescriptor() {
        JsonObject actions = new JsonObject();
        // Each key of the outer map is an action name; its inner map holds that action's methods,
        // and only the values are used.
        for (Map.Entry<String, Map<String, RemotingMethod>> action : remotingSupportService.getActions().entrySet()) {
            JsonArray methods = new JsonArray();
            for (RemotingMethod method : action.getValue().values()) {
                JsonObject m = new JsonObject();
                m.addProperty("name", method.getName());
                m.addProperty("len", method.getLen());
                // Flags are added only when they are set, so a plain method yields only name and
                // len, e.g. {"name":"load","len":2}.
                if (method.isFormHandler()) {
                    m.addProperty("formHandler", true);
                }
                if (method.isDisableBatching()) {
                    // The sense is inverted: a method that disables batching is written as batched
                    // false.
                    m.addProperty("batched", false);
                }
                if (method.isDisableBuffering()) {
                    m.addProperty("disableBuffering", true);
                }
                methods.add(m);
            }
            actions.add(action.getKey(), methods);
        }
        JsonObject descriptor = new JsonObject();
        // Written as the bare constant "router", not as an absolute URL.
        descriptor.addProperty("url", ROUTER_URL);
        descriptor.addProperty("type", "remoting");
        descriptor.add("actions", actions);
        return descriptor;
    }

    /**
     * Writes the descriptor script to the response; the result is no view.
     */
    protected String handleGetIndex(Model model, WrappedHttpResponse response) {
        HttpHeaderUtils.addStrictTransportSecurityHeader(response);
        HttpHeaderUtils.addXssProtectionHeaders(response);
        // The result looks like Ext.ns('Ext.app'); followed by Ext.app.REMOTING_API =
        // {"url":"router","type":"remoting","actions":{...}}; the ns call makes sure Ext.app
        // exists before the assignment.
        String script = "Ext.ns('Ext.app');\n" + API_VARIABLE + " = " + gson.toJson(createDescriptor()) + ";\n";
        byte[] bytes = script.getBytes(StandardCharsets.UTF_8);
        try {
            response.setContentType("application/javascript;charset=UTF-8");
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            // This is the length of the encoded bytes, not of the string's chars, so non-ASCII
            // names are counted correctly.
            response.setContentLengthLong(bytes.length);
            OutputStream out = response.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            // Any write failure becomes unchecked, so callers never handle an IOException.
            throw new IllegalStateException(e);
        }
        return null;
    }
}
