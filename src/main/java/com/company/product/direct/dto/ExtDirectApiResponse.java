/*
 * Holds one answer that the router serializes to JSON. The of method copies tid, action and method
 * from the call, so an answer always names its call, and a failure sets type and message on top of
 * that.
 */
package com.company.product.direct.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The answer to one call: its result, or, for type "exception", the message of the failure.
 */
@Data
@Accessors(chain = true)
public class ExtDirectApiResponse {

    public static final String TYPE_RPC = "rpc";
    public static final String TYPE_EXCEPTION = "exception";

    private String type = TYPE_RPC;
    private Integer tid;
    private String action;
    private String method;
    private Object result;
    private String message;
    /**
     * The class of the failure.
     */
    private String where;

    public static ExtDirectApiResponse of(ExtDirectApiRequest request) {
        return new ExtDirectApiResponse()
                .setTid(request.getTid())
                .setAction(request.getAction())
                .setMethod(request.getMethod());
    }

    /**
     * The constant is compared against type, so a null type counts as no exception.
     */
    public boolean isException() {
        return TYPE_EXCEPTION.equals(type);
    }
}
