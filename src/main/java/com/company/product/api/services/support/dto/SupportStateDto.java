/*
 * Wraps the bundle list; Lombok adds a no-argument and an all-argument constructor, so it can be
 * built empty or directly from a list.
 */
package com.company.product.api.services.support.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The support bundles, by id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SupportStateDto {

    private List<SupportBundleDto> supportBundles;
}
