/*
 * Adds a vid to ItemDto. Because callSuper is set, equals, hashCode and toString also cover the
 * inherited fields, so two hits with the same vid but different names are not equal.
 */
package com.company.product.api.services.globalsearch.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One hit of the paged global search, with the vid built from its type and id.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class GlobalSearchItemDto extends ItemDto {

    private String vid;
}
