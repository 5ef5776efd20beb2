/*
 * Base event for a monitored item. It stores the item's id as the left parameter, its inventory
 * type UUID as the right parameter, and the item's vid as the related entity. These values are
 * exposed through the ParameterAware and RelatedEntityAware accessors that the error events rely
 * on.
 */
package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;

public class AbstractMonitoringEvent extends AbstractEvent implements ParameterAware, RelatedEntityAware {

    private String[] relatedVids;

    /**
     * Available via {@link #getLParam()} and {@link #getRParam()} methods
     */
    protected Long lParam;
    protected Long rParam;

    /**
     * All three values are derived from the item, so the item and its inventory type info must not
     * be null.
     */
    public AbstractMonitoringEvent(ItemMonitorable itemMonitorable) {
        this.lParam = itemMonitorable.getId();
        this.rParam = InventoryTypeService.getTypeInfo(itemMonitorable.getClass()).getTypeUuid();
        setRelatedVids(InventoryTypeService.toVid(itemMonitorable));
    }

    /**
     * Leaves both parameters and the related vids null until a subclass or setter fills them.
     */
    public AbstractMonitoringEvent() {
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

    @Override
    public String[] getRelatedVids() {
        return relatedVids;
    }

    @Override
    public void setRelatedVids(String... vidArray) {
        this.relatedVids = vidArray;
    }

}
