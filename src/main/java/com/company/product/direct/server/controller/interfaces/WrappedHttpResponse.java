/*
 * Gives the call handling code the parts of an HTTP response it writes: status, headers, cookies,
 * content type, encoding, length and the body stream. Because it extends AddHeaderAware,
 * HttpHeaderUtils can add its security headers to any implementation.
 */
package com.company.product.direct.server.controller.interfaces;

import com.company.product.direct.server.util.web.AddHeaderAware;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.Cookie;

/**
 * The HTTP response of a call.
 */
public interface WrappedHttpResponse extends AddHeaderAware {

    void setHeader(String name, String value);

    void addCookie(Cookie cookie);

    void setContentType(String contentType);

    void setCharacterEncoding(String encoding);

    void setContentLengthLong(long length);

    void setStatus(int status);

    boolean isCommitted();

    OutputStream getOutputStream() throws IOException;
}
