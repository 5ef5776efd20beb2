/*
 * Immutable: both fields are final, set once by the constructor and exposed only through getters.
 * The constructor stores them unchecked, so null is accepted.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;

import lombok.Getter;

/**
 * Asks to refresh one Ami from AWS; the stop listener tells when to give up.
 */
@Getter
public class RefreshAmiRequest extends AbstractRequest {
    private final Ami ami;
    private final StopListener stopListener;

    public RefreshAmiRequest(Ami ami, StopListener stopListener) {
        this.ami = ami;
        this.stopListener = stopListener;
    }
}
