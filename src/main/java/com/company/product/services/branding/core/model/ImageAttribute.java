/*
 * Mutable value with Lombok accessors and equality; the all-args constructor takes size, height
 * and width, in that order.
 */
package com.company.product.services.branding.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The size (in bytes) and dimensions of an image.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImageAttribute {

    private long size;
    private int height;
    private int width;
}
