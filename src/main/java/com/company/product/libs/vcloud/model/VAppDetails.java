/*
 * Holder filled from the vApp's own document; lease values are parsed to Long while the expiration
 * stays text, and each network config wraps a live element of that document.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What the vApp document tells beyond its query record: its id, description, leases in seconds
 * and networks.
 */
@Getter
@Setter
@ToString
public class VAppDetails {

    private String id;

    private String href;

    private String name;

    private String description;

    private Long deploymentLeaseInSeconds;

    private Long storageLeaseInSeconds;

    private String storageLeaseExpiration;

    private final List<VappNetworkConfig> networkConfigs = new ArrayList<>();
}
