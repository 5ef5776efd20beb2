/*
 * Holds details typed by the abstract base, so callers check the concrete subclass to learn which
 * fields exist.
 */
package com.company.product.api.services.recovery.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The details of an application item that an operation read.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OlrGetExtendedInfoResultDto {

    private OlrExtendedInfoDto info;
}
