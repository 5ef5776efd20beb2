package com.company.product.services.realtime.dto;

import com.company.product.services.core.progress.ProgressListener;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Collect log request.
 *
 */
@AllArgsConstructor
public class CollectLogRequest {
    /** Report progress */
    @Getter
    private final ProgressListener progressListener;
}
