/*
 * Lists the refresh steps in order, each with its progress percentage, rising from 10 to 100.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum RefreshProgressStatus {
    VERIFY_THE_UNIQUE(10),
    START_REFRESH_CONTENT(20),
    VALIDATE_VERSION(30),
    REFRESH_VOLUME(60),
    END_VERIFY_CONTENT(90),
    FINISH(100);

    private final int percent;
}
