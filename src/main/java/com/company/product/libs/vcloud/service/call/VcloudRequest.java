/*
 * Immutable base for every prepared request. Subclasses add only a type name and pass all four
 * values through the protected constructor.
 */
package com.company.product.libs.vcloud.service.call;

import lombok.Getter;
import lombok.ToString;

/**
 * A prepared request of the vCloud Director API: the method, the link it goes to, and the XML
 * body with its media type. VcloudService builds them and sends them.
 */
@Getter
@ToString(exclude = "body")
public abstract class VcloudRequest {

    private final String method;

    private final String href;

    private final String contentType;

    /**
     * Left out of toString, so logging a request does not print the whole XML body.
     */
    private final String body;

    protected VcloudRequest(String method, String href, String contentType, String body) {
        this.method = method;
        this.href = href;
        this.contentType = contentType;
        this.body = body;
    }
}
