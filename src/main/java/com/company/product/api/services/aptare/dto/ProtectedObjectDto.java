/*
 * Lombok data class with chained setters, linked to its policy through policyId.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An object that a policy protects.
 */
@Data
@Accessors(chain = true)
public class ProtectedObjectDto {

    private String objectId;
    private String name;
    private String policyId;
    private String type;
    /**
     * A Y/N enum rather than a boolean; the field is null until set.
     */
    private Excluded isExcluded;
    private String path;

    public enum Excluded {
        Y,
        N
    }
}
