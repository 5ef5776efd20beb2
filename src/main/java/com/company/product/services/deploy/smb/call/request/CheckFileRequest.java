/*
 * The path is an SMB URL that the service splits into a share and a path inside it. A URL naming
 * only the share makes checkFile answer true.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks whether a file exists on a Windows host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckFileRequest {

    private HostInfo hostInfo;
    private String path;

    public CheckFileRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
