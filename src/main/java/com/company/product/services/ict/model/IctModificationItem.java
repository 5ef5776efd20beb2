/*
 * Groups, for one source object, the modification events the ICT produced, such as
 * VmMappingsRemovedEvent or RemoveSourceItemModification, together with the object's parent.
 * Lombok generates a constructor over the three final fields in declaration order, plus getters
 * and toString.
 */
package com.company.product.services.ict.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * The changes that the ICT found for one source object: applied later by the job's ICT operation.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class IctModificationItem {
    private final Identifiable sourceObjectParent;
    private final SourceObject sourceObject;
    /**
     * Events are kept as given: Lombok's constructor stores the reference, not a copy.
     */
    private final List<BasicEvent> modificationEvents;
}
