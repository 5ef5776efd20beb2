/*
 * A mutable bean that Gson fills from a JSON call or the router fills from form fields; Lombok
 * generates getters and setters that return this, so setters chain.
 */
package com.company.product.direct.dto;

import com.google.gson.JsonElement;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One Ext Direct call: the action (API interface) and method, the arguments (a JSON array, or an
 * object of named form fields), and the transaction id the answer carries back.
 */
@Data
@Accessors(chain = true)
public class ExtDirectApiRequest {

    private String action;
    private String method;
    private JsonElement data;
    /**
     * Stays "rpc" when the call names no type.
     */
    private String type = "rpc";
    /**
     * An Integer, so a call with a missing or unreadable tid keeps null, and its answer then
     * carries null too.
     */
    private Integer tid;
    /**
     * The session the call belongs to, given by the pages.
     */
    private String sid;
    /**
     * The kind of client (e.g. CLI), null for the pages.
     */
    private String client;
    /**
     * Whether the call came as a form post (then the answer is wrapped for the form).
     */
    private transient boolean formPost;
    /**
     * Set from the extUpload field of a form post; it makes the router wrap a single answer in an
     * HTML page.
     */
    private transient boolean upload;
}
