/*
 * Extends NutanixHypervisorHostInfo with an object type from Constants.TYPE, so the target can be
 * a host or another listed type. The login fields come from the parent, and because toString calls
 * super, the output includes the parent's password-free text.
 */
package com.company.product.api.plugin.plugins.nutanix.job.common;

import com.company.product.api.plugin.plugins.nutanix.common.Constants;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where a Nutanix job puts its VMs: a Nutanix host, with the connection of its cluster.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class TargetHostInfo extends NutanixHypervisorHostInfo {

    private Constants.TYPE type;

    public TargetHostInfo(String name, String host, Integer port, String username, String password,
                          Constants.TYPE type) {
        super(name, host, port, username, password);
        this.type = type;
    }
}
