/*
 * A request with chained setters; clientTimeOffsetToUtc and protectionPasswordId stay null when
 * unset, while async and online default to false.
 */
package com.company.product.api.services.maintenance.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for an export bundle of the system, sent to the target that is named.
 */
@Data
@Accessors(chain = true)
public class CreateExportBundleCommand {

    public enum TARGET {
        NONE,
        EMAIL,
        FILE
    }

    private TARGET target;

    private String toEmail;

    private Integer clientTimeOffsetToUtc;

    private boolean async;

    private boolean online;

    private Long protectionPasswordId;
}
