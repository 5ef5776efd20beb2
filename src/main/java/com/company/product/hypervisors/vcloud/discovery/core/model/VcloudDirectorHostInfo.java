/*
 * Immutable login details set in a single constructor call; the password is excluded from
 * toString, so it never appears in the printed form.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Where and how to log in to a vCloud Director: its address, API port and credentials.
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "password")
public class VcloudDirectorHostInfo {

    private final String host;

    private final Integer port;

    private final String username;

    private final String password;
}
