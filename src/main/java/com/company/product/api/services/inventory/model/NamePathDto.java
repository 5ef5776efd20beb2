/*
 * Pairs a vid with an array of path strings; besides Lombok's two constructors, a one-argument one
 * sets only the vid and leaves path null.
 */
package com.company.product.api.services.inventory.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The vid of an inventory item and the paths that lead to it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class NamePathDto {

    private String vid;
    private String[] path;

    public NamePathDto(String vid) {
        this.vid = vid;
    }
}
