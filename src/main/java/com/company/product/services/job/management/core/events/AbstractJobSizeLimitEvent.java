/*
 * Subclasses pass their level, which fills both localization keys. Level 2, for example, gives the
 * title key with argument 2 and the description key event.job.size.limit.level2.text.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Base of the warnings raised when the number of jobs is high for the memory the director has.
 * Each level has its own class, so that one alarm of each level can stand.
 */
public abstract class AbstractJobSizeLimitEvent extends AbstractEvent {

    protected AbstractJobSizeLimitEvent(int level) {
        setL7Title("event.job.size.limit.title", level);
        setL7Description("event.job.size.limit.level" + level + ".text");
    }
}
