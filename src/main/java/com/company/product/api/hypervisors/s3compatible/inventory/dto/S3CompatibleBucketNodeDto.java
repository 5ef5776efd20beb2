/*
 * Adds nothing to InventoryNodeImpl; the subclass lets a bucket node be told apart by its type.
 */
package com.company.product.api.hypervisors.s3compatible.inventory.dto;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class S3CompatibleBucketNodeDto extends InventoryNodeImpl {
}
