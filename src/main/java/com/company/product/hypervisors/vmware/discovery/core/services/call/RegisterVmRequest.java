/*
 * Immutable: all five values go in through one generated constructor, in the order declared. The
 * four Strings sit side by side, so swapping two of them still compiles.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import com.vmware.vim25.mo.ServiceInstance;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The VM whose configuration file is at vmPath is to be registered under vmName on the host and
 * in the datacenter with these managed object ids, through the caller's connection.
 */
@Getter
@AllArgsConstructor
public class RegisterVmRequest {

    private final ServiceInstance si;

    private final String hostMorId;

    private final String datacenterMorId;

    private final String vmPath;

    private final String vmName;
}
