/*
 * Lombok generates a getter, a setter that returns this (chain = true), and a toString for every
 * field, so values can be set in one chained expression. index is a primitive and starts at 0.
 * dhcpEnabled is boxed and stays null until set.
 */
package com.company.product.services.job.run.processing.service.reip;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The network settings of one network adapter inside a guest, as read from or written to the
 * guest when its IP addresses are changed.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GuestNetworkConfiguration {

    private String id;
    private int index;
    private String macAddress;
    private String ipAddress;
    private String subnetMask;
    private String defaultGateway;
    private String primaryDns;
    private String secondaryDns;
    private String dnsSuffix;
    private Boolean dhcpEnabled;
}
