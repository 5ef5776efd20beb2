/*
 * Mutable parameter object: Lombok generates a getter and a setter for each field, and with chain
 * accessors each setter returns the request, so a caller can set all three fields in one
 * expression; fields that are never set stay null.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The transporter appliance to deploy, reporting to the progress listener, and the
 * transporter to reach its hosts through, if any.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DeployVmwareTransporterRequest {

    private TransporterHost transporterHost;

    private ProgressListener progressListener;

    private TransporterHost proxyTransporterHost;
}
