/*
 * Immutable login target for a vCenter, filled in one constructor call; its toString leaves out
 * the password so instances can be logged.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Where and how to log in to a vCenter attached to a vCloud Director: its host name, SDK port
 * and credentials.
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "password")
public class VirtualCenterHostInfo {

    private final String host;

    private final Integer port;

    private final String username;

    private final String password;
}
