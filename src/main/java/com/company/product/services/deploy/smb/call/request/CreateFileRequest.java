/*
 * Used by both createEmptyFile and createFile. Missing parent folders are created first, and an
 * existing file is overwritten because it is opened with FILE_OVERWRITE_IF.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to create a file on a Windows host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateFileRequest {

    private HostInfo hostInfo;
    private String path;

    public CreateFileRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
