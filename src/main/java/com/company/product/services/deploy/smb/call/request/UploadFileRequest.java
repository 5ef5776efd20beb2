/*
 * Pairs a target SMB URL with the bytes to write and an optional stop listener. The caller owns
 * the stream: uploadFile reads it to its end and leaves it open, so the caller must close it.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to write a stream into a file of a Windows host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadFileRequest {

    private HostInfo hostInfo;
    private String path;
    private InputStream stream;
    private StopListener stopListener;

    public UploadFileRequest(HostInfo hostInfo, String path, InputStream stream, StopListener stopListener) {
        this.hostInfo = hostInfo;
        this.path = path;
        this.stream = stream;
        this.stopListener = stopListener;
    }

    public UploadFileRequest(HostInfo hostInfo, String path, InputStream stream) {
        // Leaves the stop listener null.
        this(hostInfo, path, stream, null);
    }

    /**
     * Writes the text, in UTF-8.
     */
    public UploadFileRequest(HostInfo hostInfo, String path, String content, StopListener stopListener) {
        // The text is encoded at once into an in-memory stream, so the whole content is held in
        // memory. A null content fails here rather than during the upload.
        this(hostInfo, path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), stopListener);
    }
}
