/*
 * Carries every setting of one service registration. All values are given to a single constructor
 * and can be changed later through chained setters. START_TYPE offers three start modes. The
 * account fields are plain strings, stored as passed.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to register a Windows service: its name, the command it runs, how it starts, the account
 * it runs as (the system account when none) and how long to wait.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateServiceRequest {

    public enum START_TYPE {
        AUTO,
        DEMAND,
        DISABLED
    }

    private HostInfo hostInfo;
    private String serviceName;
    private String displayName;
    private String binaryPath;
    private START_TYPE startType;
    private String username;
    private String password;
    /**
     * A primitive int, so unlike the object fields it always holds a number.
     */
    private int timeout;

    /**
     * The arguments follow the field order, with the host first and the timeout last.
     */
    public CreateServiceRequest(HostInfo hostInfo, String serviceName, String displayName, String binaryPath, START_TYPE startType, String username, String password, int timeout) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
        this.displayName = displayName;
        this.binaryPath = binaryPath;
        this.startType = startType;
        this.username = username;
        this.password = password;
        this.timeout = timeout;
    }
}
