/*
 * Extends HostInfo with a username and password for a Nutanix cluster. The name, host and port go
 * to the parent, whose last two constructor arguments are passed as null. toString leaves out the
 * password.
 */
package com.company.product.api.plugin.plugins.nutanix.common;

import com.company.product.api.plugin.misc.HostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Nutanix cluster as the Nutanix plugin logs in to it.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true, exclude = "password")
public class NutanixHypervisorHostInfo extends HostInfo {

    private String username;
    private String password;

    public NutanixHypervisorHostInfo(String name, String host, Integer port, String username, String password) {
        super(name, host, port, null, null);
        this.username = username;
        this.password = password;
    }
}
