/*
 * All three values go to the constructor. stopFirst is primitive, so every request states whether
 * the service is stopped before it is removed.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to remove a Windows service, stopping it first when asked.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeleteServiceRequest {

    private HostInfo hostInfo;
    private String serviceName;
    private boolean stopFirst;

    public DeleteServiceRequest(HostInfo hostInfo, String serviceName, boolean stopFirst) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
        this.stopFirst = stopFirst;
    }
}
