/*
 * Ordered refresh steps, each carrying a completion percentage that rises from 10 to 100 at
 * FINISH.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum RefreshProgressStatus {
    VERIFY_THE_UNIQUE(10),
    START_REFRESH_CONTENT(20),
    VALIDATE_STORAGE_INFO(30),
    REFRESH_VOLUME(60),
    REFRESH_LUN(70),
    END_VERIFY_CONTENT(90),
    FINISH(100);

    private final int percent;
}
