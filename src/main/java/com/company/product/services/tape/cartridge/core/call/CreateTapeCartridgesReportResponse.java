/*
 * Immutable wrapper set once through the Lombok constructor; callers only read the report file.
 */
package com.company.product.services.tape.cartridge.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The PDF file of a tape cartridges report.
 */
@Getter
@AllArgsConstructor
public class CreateTapeCartridgesReportResponse {

    private final File report;
}
