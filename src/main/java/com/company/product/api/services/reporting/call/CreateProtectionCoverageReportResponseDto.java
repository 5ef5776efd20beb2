/*
 * Returned by createProtectionCoverageReport2. The all-arguments constructor follows declared
 * order, and since both amounts are int, passing them swapped still compiles.
 */
package com.company.product.api.services.reporting.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The protection coverage report file with its HTML preview, and the count of all and of the
 * protected items.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateProtectionCoverageReportResponseDto {

    private File file;

    /**
     * Null when the report itself is HTML.
     */
    private File htmlFile;

    private int totalItemAmount;

    private int protectedItemAmount;
}
