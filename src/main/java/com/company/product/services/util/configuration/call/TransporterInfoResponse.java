/*
 * Capability flags of one transporter with Lombok getters and chained setters, so a response is
 * built as new TransporterInfoResponse().setType(t).setValid(true) and so on, each setter
 * returning this.
 */
package com.company.product.services.util.configuration.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What one transporter can do, as its runtime info reports it. Built through chained setters; a
 * transporter whose runtime info is not valid has only its type set, every flag false.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterInfoResponse {

    /**
     * The only field without a usable default: null until set.
     */
    private TransporterHost.TYPE type;
    /**
     * Every boolean starts false, so a capability never set counts as missing.
     */
    private boolean valid;
    private boolean vmwarevSphereSupport;
    private boolean vmwarevSpherePre55Support;
    private boolean awsEc2Support;
    private boolean msHypervSupport;
    private boolean nutanixSupport;
    private boolean repositoryManagementSupport;
    private boolean repositoryEncryptionSupport;
    private boolean cifsShareSupport;
    private boolean nfsShareSupport;
    private boolean awsS3Support;
    private boolean hpeStoreOnceCatalystSupport;
    private boolean flashVmBootSupport;
    private boolean linuxGuestsRecoverySupport;
    private boolean windowsGuestsRecoverySupport;
    private boolean saaSRepositorySupport;
    private boolean olrSupport;
    private boolean azureBlobupport;
    private boolean directConnectSupport;
    private boolean allowRepositoryManagementCapability;
    private boolean allowVmwarevSphereCapability;
}
