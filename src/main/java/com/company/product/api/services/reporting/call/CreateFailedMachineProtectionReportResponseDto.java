/*
 * Returned by createGroupFailedMachineProtectionReport2. Lombok gives it an empty constructor,
 * accessors, and a constructor taking file, htmlFile and the count in that order.
 */
package com.company.product.api.services.reporting.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The failed machine protection report file with its HTML preview, and the count of the failed
 * machines.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateFailedMachineProtectionReportResponseDto {

    private File file;

    /**
     * Null when the report itself is HTML.
     */
    private File htmlFile;

    private int countMapHvTypeFailedVm;
}
