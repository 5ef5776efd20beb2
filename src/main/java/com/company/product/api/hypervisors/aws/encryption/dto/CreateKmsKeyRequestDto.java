/*
 * Carries the region, alias and description of a KMS key to create, with chainable setters.
 */
package com.company.product.api.hypervisors.aws.encryption.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CreateKmsKeyRequestDto {

    private String regionId;

    private String alias;

    private String description;
}
