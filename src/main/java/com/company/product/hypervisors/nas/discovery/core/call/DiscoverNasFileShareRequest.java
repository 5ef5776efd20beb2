/*
 * Wraps the one file share to discover. The constructor sets it, and it cannot change afterwards.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DiscoverNasFileShareRequest {

    private final NasFileShare nasFileShare;
}
