/*
 * Holds the file share to refresh and a stop listener, passed in that order to the generated
 * constructor. Neither can be replaced after construction.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One file share to refresh; the stop listener may be null.
 */
@Getter
@AllArgsConstructor
public class RefreshNasFileShareRequest {

    private final NasFileShare nasFileShare;

    @N
    private final StopListener stopListener;
}
