/*
 * Describes one source item to drop from a job as a transient, silent event, naming it by vid and
 * display name. Lombok adds getters and toString, while the constructor is written out by hand.
 */
package com.company.product.services.ict.model;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

import lombok.Getter;
import lombok.ToString;

/**
 * A modification found by the ICT: a source item that is to be removed from the job, and why.
 */
@Getter
@ToString
@EventObject(uuid = "330723599EB972B03A0BC62BCBD87F72", id = "ict.remove.source.item", isTransient = true, isSilent = true,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class RemoveSourceItemModification implements BasicEvent {

    // The reason for removal: the item is gone from the database, unreachable on its host, invalid
    // as a source, or turned into a template.
    public enum CAUSE {
        MISSING_IN_DB,
        INACCESSIBLE_ON_HOST,
        SOURCE_ITEM_INVALID,
        CONVERTED_TO_TEMPLATE
    }

    // The item's vid is held as a string, not as a loaded entity, so it can be named even when no
    // row backs it.
    private final String vid;
    private final String name;
    private final CAUSE cause;

    public RemoveSourceItemModification(String vid, String name, CAUSE cause) {
        this.vid = vid;
        this.name = name;
        this.cause = cause;
    }
}
