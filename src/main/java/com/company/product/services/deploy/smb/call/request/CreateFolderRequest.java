/*
 * The path inside the share is split on backslashes, and each missing level is created in turn. A
 * URL naming only the share creates nothing.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to create a folder (with its parents) on a Windows host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateFolderRequest {

    private HostInfo hostInfo;
    private String path;

    public CreateFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
