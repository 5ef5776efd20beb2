/*
 * Adapts a servlet response to the WrappedHttpResponse interface; every method passes straight to
 * the wrapped response, and getResponse exposes it for code that needs the full servlet API.
 */
package com.company.product.direct;

import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet response as a call's response.
 */
public class WrappedHttpResponseImpl implements WrappedHttpResponse {

    private final HttpServletResponse response;

    public WrappedHttpResponseImpl(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public void addHeader(String name, String value) {
        // Adds a further value when the header is already present, whereas setHeader replaces all
        // earlier values of that name.
        response.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public void addCookie(Cookie cookie) {
        response.addCookie(cookie);
    }

    @Override
    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    @Override
    public void setCharacterEncoding(String encoding) {
        response.setCharacterEncoding(encoding);
    }

    @Override
    public void setContentLengthLong(long length) {
        // Takes a long, so lengths above the int range, beyond 2 GiB, can be declared.
        response.setContentLengthLong(length);
    }

    @Override
    public void setStatus(int status) {
        response.setStatus(status);
    }

    @Override
    public boolean isCommitted() {
        // Once the response is committed, later header, cookie and status changes no longer reach
        // the client.
        return response.isCommitted();
    }

    /**
     * The servlet output stream of the response.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        // The servlet API allows only one of getOutputStream and getWriter per response; asking
        // for the other afterwards throws IllegalStateException.
        return response.getOutputStream();
    }
}
