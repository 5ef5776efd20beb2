/*
 * Immutable, unlike the chained-setter requests: the instance and stop listener are final, set
 * only in the constructor and read through Lombok getters. Neither value is checked, so null is
 * stored as given.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import lombok.Getter;

/**
 * Asks to refresh one Ec2Instance from AWS; the stop listener tells when to give up.
 */
@Getter
public class RefreshInstanceRequest extends AbstractRequest {
    private final Ec2Instance ec2Instance;
    private final StopListener stopListener;

    public RefreshInstanceRequest(Ec2Instance ec2Instance, StopListener stopListener) {
        this.ec2Instance = ec2Instance;
        this.stopListener = stopListener;
    }
}
