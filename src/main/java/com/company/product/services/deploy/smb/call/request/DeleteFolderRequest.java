/*
 * Built with host and path. runningScript has no constructor argument, so it stays null unless its
 * chained setter is called. The service refuses a URL that names only the share.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to delete a folder and what it holds on a Windows host; a running script in it is
 * stopped first when named.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeleteFolderRequest {

    private HostInfo hostInfo;
    private String path;
    private String runningScript;

    public DeleteFolderRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
