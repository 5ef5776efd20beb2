/*
 * Adds a Hyper-V login to the common host description, which also carries the proxy transporter.
 * Setters chain, and the generated toString includes the parent's fields but leaves out the
 * password.
 */
package com.company.product.api.plugin.plugins.hyperv.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Hyper-V host as the Hyper-V plugin logs in to it, with the proxy transporter that leads to it.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true, exclude = "password")
public class HypervHypervisorHostInfo extends HostInfo {

    private String username;
    private String password;

    public HypervHypervisorHostInfo(String name, String host, Integer port, String username, String password,
                                    TransporterHostInfo proxyHostInfo) {
        // The fourth base argument is always null for a Hyper-V host.
        super(name, host, port, null, proxyHostInfo);
        this.username = username;
        this.password = password;
    }
}
