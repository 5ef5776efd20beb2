/*
 * An immutable result that pairs an overall availability flag with AvailabilityInfo entries keyed
 * by string. Lombok supplies the two-argument constructor and the getters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class TransporterAvailableForResponse {
    private final boolean isTransporterAvailable;
    private final Map<String, AvailabilityInfo> availabilityInfo;
}
