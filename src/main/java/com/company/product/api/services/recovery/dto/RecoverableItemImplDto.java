/*
 * Adds an optional child list typed by the abstract base, so a disk can hold partition items.
 * Generated equals and toString include both the base fields and the children.
 */
package com.company.product.api.services.recovery.dto;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A disk, partition, file or folder; a disk may carry its partitions.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class RecoverableItemImplDto extends RecoverableItemDto {

    private List<RecoverableItemDto> children;
}
