/*
 * Only the share part of the path is used. getFreeSpace opens that share, so any folder on the
 * same share gives the same number.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks for the free space of the disk that holds a folder of a Windows host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetFreeSpaceRequest {

    private HostInfo hostInfo;
    private String path;

    public GetFreeSpaceRequest(HostInfo hostInfo, String path) {
        this.hostInfo = hostInfo;
        this.path = path;
    }
}
