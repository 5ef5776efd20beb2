/*
 * Carries, for one call, the objects that the router hands to the called method through
 * CallContext, plus records the router fills in as it saves uploads: the caller's name for each
 * saved file and its upload order. The called method can read these and set a custom name for a
 * file it returns. Both maps are keyed by the saved File, which compares by path, so a lookup
 * needs the same path.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a called method may want to know of its call: the request and the response (HTTP, or the
 * remote call of a tenant connection), the caller's address, and the uploaded files.
 */
public class CallMetadata {

    /**
     * Typed Object, so a caller must know which kind it holds and cast it.
     */
    private final Object request;
    private final Object response;
    private final String callerAddress;
    /**
     * The router replaces it with the POST's whole upload list; the setter keeps the given list,
     * not a copy.
     */
    private List<UploadFileInfo> originalFiles = new ArrayList<>();
    /**
     * The names the caller gave the files that were saved as temporary files.
     */
    private final Map<File, String> originalFileNames = new ConcurrentHashMap<>();
    /**
     * The place of each saved file among the uploaded ones, in the order they were added.
     */
    private final Map<File, Integer> fileIndexes = new ConcurrentHashMap<>();
    private String responseCustomFileName;

    public CallMetadata(Object request, Object response, String callerAddress) {
        this.request = request;
        this.response = response;
        this.callerAddress = callerAddress;
    }

    public Object getRequest() {
        return request;
    }

    public Object getResponse() {
        return response;
    }

    public String getCallerAddress() {
        return callerAddress;
    }

    /**
     * Tells the callers apart, e.g. to count their failed logins: their address.
     */
    public String getCallIdentifier() {
        // Returns the same value as getCallerAddress.
        return callerAddress;
    }

    public List<UploadFileInfo> getOriginalFiles() {
        return originalFiles;
    }

    public void setOriginalFiles(List<UploadFileInfo> originalFiles) {
        this.originalFiles = originalFiles;
    }

    public void addOriginalFileName(File file, String originalName) {
        // A null file or name is ignored.
        if (file != null && originalName != null) {
            originalFileNames.put(file, originalName);
            // The index is the map size before adding, so files get 0, 1, 2 in order; adding a
            // file again updates its name but keeps its first index.
            fileIndexes.putIfAbsent(file, fileIndexes.size());
        }
    }

    /**
     * Orders two uploaded files as they were uploaded; a file that was not uploaded comes last.
     */
    public int compareIndex(File file1, File file2) {
        Integer index1 = file1 == null ? null : fileIndexes.get(file1);
        Integer index2 = file2 == null ? null : fileIndexes.get(file2);
        // Unknown or null files sort as Integer.MAX_VALUE, so two of them compare equal (0).
        return Integer.compare(index1 == null ? Integer.MAX_VALUE : index1, index2 == null ? Integer.MAX_VALUE : index2);
    }

    /**
     * The caller's name of an uploaded file, null when the file was not uploaded.
     */
    public String getFileOriginalName(File file) {
        return file == null ? null : originalFileNames.get(file);
    }

    /**
     * The name the file of the response gets on the caller's side, null for its own name.
     */
    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    public void setResponseCustomFileName(String responseCustomFileName) {
        this.responseCustomFileName = responseCustomFileName;
    }
}
