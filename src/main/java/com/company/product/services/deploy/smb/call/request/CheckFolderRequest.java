/*
 * Used by both checkFolder and checkEmptyFolder. The share part of the URL is opened, and a URL
 * naming only the share counts as an existing folder.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks whether a folder exists on a Windows host (or is empty).
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckFolderRequest {

    private HostInfo hostInfo;
    private String path;

    public CheckFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
