/*
 * Lets header helpers such as HttpHeaderUtils work on any response type that can add a header; a
 * lambda or method reference can serve as one.
 */
package com.company.product.direct.server.util.web;

/**
 * Something an HTTP header can be added to.
 */
@FunctionalInterface
public interface AddHeaderAware {

    void addHeader(String name, String value);
}
