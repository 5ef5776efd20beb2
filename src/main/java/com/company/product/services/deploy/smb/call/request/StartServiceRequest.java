/*
 * Names one service on one host. Both values are set by the constructor and can be changed through
 * chained setters.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to start a Windows service.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StartServiceRequest {

    private HostInfo hostInfo;
    private String serviceName;

    public StartServiceRequest(HostInfo hostInfo, String serviceName) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
    }
}
