/*
 * One flag, set through the constructor.
 */
package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether the transporter is installed.
 */
@Getter
@AllArgsConstructor
public class SimpleDetectProductResponse {

    private boolean transporterInstalled;

    /**
     * Gives the same value as the generated getter, under a shorter name.
     */
    public boolean isInstalled() {
        return transporterInstalled;
    }
}
