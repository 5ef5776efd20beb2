/*
 * Gives the call handling code the parts of an HTTP request it reads: parameters, headers, content
 * type, client address and cookies, plus the uploaded files when the body is multipart.
 */
package com.company.product.direct.server.controller.interfaces;

import java.util.List;
import java.util.Map;

/**
 * The HTTP request of a call.
 */
public interface WrappedHttpRequest {

    String getParameter(String name);

    /**
     * Every parameter by name, each with all of its values, since a name can repeat in a query or
     * form.
     */
    Map<String, String[]> getParameterMap();

    String getHeader(String name);

    String getContentType();

    String getRemoteAddr();

    /**
     * The value of the cookie, null when there is none.
     */
    String getCookie(String name);

    /**
     * The files uploaded with the request (none when it is not multipart).
     */
    List<UploadFileInfo> getUploadedFiles();

    boolean isMultipart();
}
