/*
 * One global search hit, holding the columns each mining subselect projects; specificInfo is an
 * untyped slot for per-integration detail, and the setters chain.
 */
package com.company.product.services.globalsearch.mining.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GlobalDataItemDto {
    private long id;
    private String name;
    private String category;
    private String hvType;
    private String uuid;
    private String type;
    private String subType;
    private Object specificInfo;
}
