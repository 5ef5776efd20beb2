package com.company.product.services.activity.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What an activity's own kind adds to it in the list: its kind, the uuid of the operation behind
 * it, the kind of run (an enum of that activity kind), its progress and the items it processed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ActivitySpecificInfoDto {
    private String specificType;
    private String specificUuid;
    private Enum<?> specificActivityRunType;
    private Integer progress;
    private Long processedItem;
}
