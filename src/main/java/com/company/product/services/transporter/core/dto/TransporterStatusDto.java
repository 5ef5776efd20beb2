/*
 * A mutable set of four host counts, each zero until set. Its chained setters return this, and
 * nothing checks the counts against one another.
 */
package com.company.product.services.transporter.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterStatusDto {
    private int totalCount;
    private int inaccessibleCount;
    private int workingCount;
    private int idleCount;
}
