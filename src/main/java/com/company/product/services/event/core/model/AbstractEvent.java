/*
 * Base class for events that carry a title, a description and a transient flag. Its fluent setters
 * return the event, and the localized variants resolve text through Lang. It also builds shared
 * text fragments for subclasses to use in their messages: a reason clause, an item link, and
 * initiator and link titles.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.DescriptionAware;
import com.company.product.services.event.core.interfaces.TitleAware;
import com.company.product.services.event.core.interfaces.TransientAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.Utils;

public abstract class AbstractEvent implements BasicEvent, TitleAware, DescriptionAware, TransientAware {

    /*
     * Event name to show to the user
     */
    protected String title;
    protected String description;
    /**
     * Stays null until setTransient is called, so getTransient can return null as well as true or
     * false.
     */
    protected Boolean isTransient;

    public AbstractEvent() {
    }

    public String getTitle() {
        return title;
    }

    public BasicEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public BasicEvent setL7Title(String key, Object... params) {
        this.title = Lang.get(key, params);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public BasicEvent setDescription(String description) {
        this.description = description;
        return this;
    }

    public BasicEvent setL7Description(String key, Object... params) {
        description = Lang.get(key, params);
        return this;
    }

    @Override
    public String getReason(String reason) {
        // Null or empty input yields an empty string. One trailing period is dropped before
        // formatting, so "Disk full." is passed to common.reason as "Disk full".
        if (reason == null || reason.isEmpty()) {
            return "";
        } else if (reason.endsWith(".")) {
            reason = reason.substring(0, reason.length() - 1);
        }

        return Lang.get("common.reason", reason);
    }

    @Override
    public String getReason(final Throwable e) {
        if (e == null) {
            return "";
        }
        // A null throwable gives an empty string, but a throwable without a message gives null, so
        // callers see two different empty results.
        return e.getMessage() == null ? null : Utils.getDescription(e);
    }

    @Override
    public String toItemLink(Identifiable item) {
        return Lang.get("common.itemLink", InventoryTypeService.toVid(item), item.getName());
    }

    protected String getInitiatorTitle(final AbstractRequest.INITIATOR excludeInitiator) {
        final String key;
        // USER gets the user-started text, and SCHEDULE and SYSTEM share the automatic one. Any
        // other value throws, and a null argument fails in the switch itself.
        switch (excludeInitiator) {
            case USER:
                key = "common.started.reason.user";
                break;
            case SCHEDULE:
            case SYSTEM:
                key = "common.started.reason.auto";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported initiator: " + excludeInitiator);
        }
        return Lang.get(key);
    }

    public String getLearnMoreTitle() {
        return Lang.get("common.learn.more");
    }

    public String getViewDetailTitle() {
        return Lang.get("common.view.detail");
    }

    @Override
    public String getDescriptionHtml() {
        return getDescription();
    }

    @Override
    public BasicEvent setTransient(boolean transientValue) {
        isTransient = transientValue;
        return this;
    }

    @Override
    public BasicEvent makeTransient() {
        return setTransient(true);
    }

    @Override
    public Boolean getTransient() {
        return isTransient;
    }

    @Override
    public Long getErrorCode() {
        // Derived from the class name's hash, so every instance of a class shares one code. The
        // value lies in the int range, may be negative, and two classes can share a code.
        return (long) getClass().getName().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", transient='" + isTransient + '\'' +
                '}';
    }
}
