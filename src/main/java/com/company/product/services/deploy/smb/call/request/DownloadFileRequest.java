/*
 * Holds the SMB URLs to read. downloadFile reads them all, while the other download methods read
 * only the first.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to read one or more files of a Windows host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DownloadFileRequest {

    private HostInfo hostInfo;
    private String[] paths;

    public DownloadFileRequest(HostInfo hostInfo, String[] paths) {
        this.hostInfo = hostInfo;
        this.paths = paths;
    }

    public DownloadFileRequest(HostInfo hostInfo, String path) {
        // Wraps the single path in a one-element array, so the methods that read the first path
        // get exactly this one.
        this(hostInfo, new String[]{path});
    }
}
