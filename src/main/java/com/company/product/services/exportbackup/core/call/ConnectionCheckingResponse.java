/*
 * Mutable result with chained setters; connected is false unless set, and reason stays null unless
 * set.
 */
package com.company.product.services.exportbackup.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether the export target could be reached from the transporter, and why not.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ConnectionCheckingResponse {

    private boolean connected;
    private String reason;
}
