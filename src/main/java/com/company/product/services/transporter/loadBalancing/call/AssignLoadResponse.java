/*
 * Immutable result of one load request: the request's id and description, how it ended, and the
 * load granted per transporter id; Lombok generates a getter for every field.
 */
package com.company.product.services.transporter.loadBalancing.call;

import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;

import java.util.Collections;
import java.util.Map;

import lombok.Getter;

/**
 * How a load request ended: granted (with the units given on each transporter), timed out,
 * stopped, cancelled, released otherwise, or failed.
 */
@Getter
public class AssignLoadResponse {

    public enum RESULT {
        SATISFIED,
        TIMED_OUT,
        STOPPED,
        CANCELLED,
        OTHER,
        ERROR
    }

    private final Long requestId;
    private final RequestDescription requestDescription;
    private final RESULT result;
    /**
     * Keyed by transporter id, with the units granted on that transporter.
     */
    private final Map<Long, LoadDetailsHolder> allocatedLoad;

    public AssignLoadResponse(Long requestId, RequestDescription requestDescription, RESULT result, Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.requestId = requestId;
        this.requestDescription = requestDescription;
        this.result = result;
        this.allocatedLoad = allocatedLoad;
    }

    /**
     * For outcomes that grant nothing: id 0 and an immutable empty map, so callers can iterate
     * allocatedLoad without a null check.
     */
    public AssignLoadResponse(RequestDescription requestDescription, RESULT result) {
        this(0L, requestDescription, result, Collections.emptyMap());
    }
}
