/*
 * A mutable credential for mounting a host's disks. Lombok generates getters, and setters that
 * return this so they can be chained.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The account that mounts a host's disks: by default a user name and password.
 */
@Getter
@Setter
@Accessors(chain = true)
public class HostMountCredential {
    /**
     * Starts as PASSWORD, so a new credential needs only its username and password set.
     */
    private CommonConstants.CREDENTIAL_TYPE type = CommonConstants.CREDENTIAL_TYPE.PASSWORD;
    private String username;
    private String password;
}
