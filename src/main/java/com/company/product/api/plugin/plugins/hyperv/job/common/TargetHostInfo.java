/*
 * Extends the Hyper-V login with the target host's type and version. The constructor hands name,
 * address, port, login and proxy transporter to HypervHypervisorHostInfo and sets the two new
 * fields.
 */
package com.company.product.api.plugin.plugins.hyperv.job.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where a Hyper-V job puts its VMs: a Hyper-V host, with its version and connection.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class TargetHostInfo extends HypervHypervisorHostInfo {

    /**
     * One of the plugin's TYPE values, such as HOST; nothing here restricts which one.
     */
    private Constants.TYPE type;
    private String version;

    public TargetHostInfo(String name, String host, Integer port, String username, String password,
                          Constants.TYPE type, String version, TransporterHostInfo proxyHostInfo) {
        super(name, host, port, username, password, proxyHostInfo);
        this.type = type;
        this.version = version;
    }
}
