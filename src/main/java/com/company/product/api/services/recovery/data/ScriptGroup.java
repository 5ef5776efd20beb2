/*
 * Holds two script resource names. Lombok @Data adds accessors, equals and hashCode, and both
 * names start null.
 */
package com.company.product.api.services.recovery.data;

import lombok.Data;

/**
 * Resource names of the scripts that make up one recovery script run.
 */
@Data
public class ScriptGroup {

    private String x64BatFileName;

    private String ps1FileName;
}
