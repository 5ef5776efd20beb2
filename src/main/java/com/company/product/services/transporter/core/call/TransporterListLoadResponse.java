/*
 * An immutable wrapper around a list of TransporterDetailedLoad entries. It is filled through the
 * Lombok all-arguments constructor and read through the getter.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class TransporterListLoadResponse {
    private final List<TransporterDetailedLoad> detailedLoad;
}
