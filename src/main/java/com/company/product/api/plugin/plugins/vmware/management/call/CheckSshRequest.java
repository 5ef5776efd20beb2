/*
 * Carries the host, SSH port, login and transporter proxy info for the SSH check, filled through
 * chained setters; toString leaves out the password.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks whether an ESXi host can be managed over SSH with the given login.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(exclude = "password")
public class CheckSshRequest {

    private String host;
    private int sshPort;
    private String username;
    private String password;
    private TransporterHostProxyInfo transporterHostProxyInfo;
}
