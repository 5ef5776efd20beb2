/*
 * An immutable pair of the id a load request was registered under and its description; Lombok
 * generates the getters.
 */
package com.company.product.services.transporter.core.dto;

import lombok.Getter;

/**
 * A registered load request: its id, by which the load is later assigned and released.
 */
@Getter
public class LoadResult {

    private final Long requestId;
    private final RequestDescription requestDescription;

    public LoadResult(Long requestId, RequestDescription requestDescription) {
        this.requestId = requestId;
        this.requestDescription = requestDescription;
    }

    @Override
    public String toString() {
        return "LoadResult{requestId=" + requestId + ", " + requestDescription + '}';
    }
}
