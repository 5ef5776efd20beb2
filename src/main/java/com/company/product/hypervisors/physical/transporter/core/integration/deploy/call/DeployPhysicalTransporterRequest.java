/*
 * Mutable request bean whose getters and chainable setters come from Lombok, so a caller can build
 * it in one expression; every field stays null until it is set.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * First deployment of a transporter on a physical machine, over SSH (Linux) or the admin share (Windows).
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployPhysicalTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private EntranceCredentials entranceCredentials;
    /**
     * A boxed Integer, so an unset port stays null rather than becoming zero.
     */
    private Integer sshPort;
    private TransporterHost proxyTransporterHost;
}
