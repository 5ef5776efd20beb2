/*
 * Can be built empty or with all four values in field order (success, errorText, warningTitle,
 * warningText); chained setters let a caller fill in only the values that apply.
 */
package com.company.product.api.hypervisors.vcloud.discovery.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The result of checking a vCloud Director connection: whether it succeeded, the error, and a
 * warning to show (title and text) when there is one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class ValidateVcloudConnection {

    private boolean success;

    private String errorText;

    private String warningTitle;

    private String warningText;
}
