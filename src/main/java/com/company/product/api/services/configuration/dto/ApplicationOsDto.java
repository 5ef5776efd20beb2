/*
 * Two independent primitive flags, so both may be false or both true; the all-args constructor
 * takes windows first, then linux.
 */
package com.company.product.api.services.configuration.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The operating system family the application runs on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ApplicationOsDto {

    private boolean windows;
    private boolean linux;
}
