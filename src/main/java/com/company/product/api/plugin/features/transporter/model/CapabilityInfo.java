/*
 * Holds the capability report of a transporter, as carried in a probe response.
 */
package com.company.product.api.plugin.features.transporter.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What a transporter reports it can do: its operating system and one flag per supported platform
 * or feature.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CapabilityInfo {

    /**
     * A string, not an enum like CollectHostInfoResponse.OS_TYPE, so compare it as text.
     */
    private String os;
    /**
     * Every flag is a primitive that defaults to false, so a capability that is never set reads as
     * unsupported.
     */
    private boolean freeBsd;
    private boolean vmwarevSphereSupport;
    private boolean vmwarevSpherePre55Support;
    private boolean msHypervSupport;
    private boolean nutanixSupport;
    private boolean awsEc2Support;
    private boolean repositoryManagementSupport;
    private boolean repositoryEncryptionSupport;
    private boolean cifsShareSupport;
    private boolean nfsShareSupport;
    private boolean awsS3Support;
    private boolean azureBlobSupport;
    private boolean hpeStoreOnceCatalystSupport;
    private boolean windowsGuestsRecoverySupport;
    private boolean linuxGuestsRecoverySupport;
    private boolean flashVmBootSupport;
    private boolean saaSRepositorySupport;
    private boolean olrSupport;
    private boolean directConnectSupport;
    /**
     * Chained setters set several flags in one expression, e.g. new
     * CapabilityInfo().setOs(os).setExecuteCommandSupport(true).
     */
    private boolean executeCommandSupport;
}
