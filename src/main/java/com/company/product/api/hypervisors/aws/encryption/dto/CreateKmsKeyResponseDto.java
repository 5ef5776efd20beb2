/*
 * Returns a created KMS key's inventory id and key string. It can be built empty or from both
 * fields, and its setters chain.
 */
package com.company.product.api.hypervisors.aws.encryption.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The KMS key that was created: its id in the inventory and the key itself.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CreateKmsKeyResponseDto {

    private Long id;

    private String kmsKey;
}
