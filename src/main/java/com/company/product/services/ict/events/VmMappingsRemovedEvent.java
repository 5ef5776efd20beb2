/*
 * Carries, as a transient and silent event, the component mappings the ICT chose to drop for one
 * source object. The list is copied once when the event is built and is then only read through
 * getMappings.
 */
package com.company.product.services.ict.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.job.management.core.model.ComponentMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A modification found by the ICT: the component mappings of a source object whose components no longer exist. Applying it removes them.
 */
@EventObject(uuid = "EE79F789B6B3765E12DBF2B1B6350D6C", id = "ict.mappings.removed", isTransient = true, isSilent = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class VmMappingsRemovedEvent implements BasicEvent {

    private final List<ComponentMapping> mappings;

    public VmMappingsRemovedEvent(Collection<ComponentMapping> mappings) {
        // Copies the input into a new ArrayList, so later changes to the caller's collection don't
        // reach this event; a null collection throws NullPointerException here.
        this.mappings = new ArrayList<>(mappings);
    }

    public List<ComponentMapping> getMappings() {
        // Returns the internal list itself, not a copy, so a change made by one reader is seen by
        // every other reader of this event.
        return mappings;
    }
}
