/*
 * Holds a fixed username and password pair. The generated toString leaves the password out, so
 * logging the response never prints it.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The credentials stored for a vCenter of a vCloud Director.
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "password")
public class GetCredentialsResponse {

    private final String username;

    private final String password;
}
