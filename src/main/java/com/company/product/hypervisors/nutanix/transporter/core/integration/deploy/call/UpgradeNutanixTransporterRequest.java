/*
 * Same shape as the deploy request, for an upgrade: the TransporterHost to upgrade and its
 * ProgressListener, with Lombok-generated getters and no-argument constructor; nothing here checks
 * that either is set.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The transporter to upgrade and where its progress goes. Setters chain and every field starts
 * null.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class UpgradeNutanixTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;

}
