/*
 * Adds the type and identifier of the target vCloud object to a vCloud host connection. The
 * constructor passes the five connection fields to VcloudHypervisorHostInfo and keeps the last two
 * itself. toString also prints the fields of the parent class.
 */
package com.company.product.api.plugin.plugins.vcloud.job.common;

import com.company.product.api.plugin.plugins.vcloud.common.Constants;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where a vCloud job puts its VMs: a virtual datacenter or another vCloud object, named by its
 * type and identifier, with the connection of its vCenter.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString(callSuper = true)
public class TargetHostInfo extends VcloudHypervisorHostInfo {

    /**
     * This is the vCloud Constants.TYPE, imported from the vcloud common package, not the VMware
     * enum of the same name.
     */
    private Constants.TYPE type;
    private String uuid;

    public TargetHostInfo(String name, String host, Integer port, String username, String password,
                          Constants.TYPE type, String uuid) {
        super(name, host, port, username, password);
        this.type = type;
        this.uuid = uuid;
    }
}
