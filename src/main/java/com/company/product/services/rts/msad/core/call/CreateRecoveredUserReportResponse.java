package com.company.product.services.rts.msad.core.call;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The report of recovered Active Directory users.
 */
@Getter
@AllArgsConstructor
public class CreateRecoveredUserReportResponse {

    /**
     * The report (PDF), or null when none was made.
     */
    private final File file;
}
