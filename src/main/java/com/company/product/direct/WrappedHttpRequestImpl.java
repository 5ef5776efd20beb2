/*
 * Adapts a servlet request to the WrappedHttpRequest interface: parameters, headers, content type,
 * remote address and cookies are read straight from the wrapped request, and uploaded files are
 * gathered once into UploadFileInfo objects. getUploadedFiles prefers the files a Spring multipart
 * request has already parsed; otherwise, for a multipart content type, it asks the servlet
 * container for the parts. Two private adapters give both sources the same interface. The list is
 * built lazily, cached in a field and guarded by the object's lock.
 */
package com.company.product.direct;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * A servlet request as a call's request. Uploaded files are read from a Spring multipart request,
 * or from the parts of a servlet multipart request.
 */
public class WrappedHttpRequestImpl implements WrappedHttpRequest {

    private final HttpServletRequest request;
    /**
     * Null until the first getUploadedFiles call; afterwards it holds the unmodifiable list that
     * every later call returns as it is.
     */
    private List<UploadFileInfo> uploadedFiles;

    public WrappedHttpRequestImpl(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public String getParameter(String name) {
        return request.getParameter(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return request.getParameterMap();
    }

    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public String getContentType() {
        return request.getContentType();
    }

    @Override
    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    @Override
    public String getCookie(String name) {
        // getCookies returns null, not an empty array, when the request carries no cookies, so the
        // null check is needed before the loop.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Case-sensitive match; the first cookie with the name wins when several share it,
                // and null is returned when none matches.
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public boolean isMultipart() {
        String contentType = request.getContentType();
        // A Spring multipart request counts without looking at the header; otherwise the content
        // type is matched by prefix after lower-casing, so "Multipart/Form-Data; boundary=x"
        // matches and a null type gives false.
        return request instanceof MultipartHttpServletRequest
                || (contentType != null && contentType.toLowerCase().startsWith("multipart/"));
    }

    @Override
    public synchronized List<UploadFileInfo> getUploadedFiles() {
        // An empty list is cached as well, so a request without files, or one whose parts failed
        // to parse, is never parsed again.
        if (uploadedFiles != null) {
            return uploadedFiles;
        }
        List<UploadFileInfo> files = new ArrayList<>();
        // Spring's branch goes first; its files are already parsed, and getParts is then never
        // called.
        if (request instanceof MultipartHttpServletRequest) {
            // Walks every field's list, so several files sent under one field name are all kept.
            for (List<MultipartFile> list : ((MultipartHttpServletRequest) request).getMultiFileMap().values()) {
                for (MultipartFile file : list) {
                    // Empty files, where no file was chosen or the chosen file has no content, are
                    // left out, so a blank upload field adds nothing.
                    if (!file.isEmpty()) {
                        files.add(new MultipartFileInfo(file));
                    }
                }
            }
        } else if (isMultipart()) {
            // Reached only by the content type test; any failure of getParts, such as IOException,
            // ServletException or an illegal state when the container has no multipart setup, is
            // swallowed and the list collected so far, normally empty, is cached.
            try {
                for (Part part : request.getParts()) {
                    // Parts without a submitted file name are plain form fields and are not files.
                    if (part.getSubmittedFileName() != null) {
                        files.add(new PartFileInfo(part));
                    }
                }
            } catch (Exception e) {
                // not a multipart request the container can read
            }
        }
        // Callers get a read-only view; adding to it throws UnsupportedOperationException.
        uploadedFiles = Collections.unmodifiableList(files);
        return uploadedFiles;
    }

    /**
     * Adapter over a Spring MultipartFile; every method delegates to it.
     */
    private static final class MultipartFileInfo implements UploadFileInfo {
        private final MultipartFile file;

        private MultipartFileInfo(MultipartFile file) {
            this.file = file;
        }

        @Override
        public String getOriginalFilename() {
            return file.getOriginalFilename();
        }

        @Override
        public String getFileUploadFieldName() {
            // The form field name, not the uploaded file's name.
            return file.getName();
        }

        @Override
        public InputStream getStream() throws IOException {
            // The caller owns the returned stream and has to close it.
            return file.getInputStream();
        }

        @Override
        public void transferTo(File targetFile) throws IOException {
            // Spring may move rather than copy its temporary file here, so the same upload may not
            // be readable or transferable again afterwards.
            file.transferTo(targetFile);
        }
    }

    /**
     * Adapter over a servlet Part; unlike the Spring adapter, transferTo always copies through a
     * stream.
     */
    private static final class PartFileInfo implements UploadFileInfo {
        private final Part part;

        private PartFileInfo(Part part) {
            this.part = part;
        }

        @Override
        public String getOriginalFilename() {
            return part.getSubmittedFileName();
        }

        @Override
        public String getFileUploadFieldName() {
            return part.getName();
        }

        @Override
        public InputStream getStream() throws IOException {
            return part.getInputStream();
        }

        @Override
        public void transferTo(File targetFile) throws IOException {
            // try-with-resources closes the part's stream even when the copy fails;
            // REPLACE_EXISTING overwrites an existing target instead of throwing
            // FileAlreadyExistsException, and a missing parent directory still makes the copy
            // fail.
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
