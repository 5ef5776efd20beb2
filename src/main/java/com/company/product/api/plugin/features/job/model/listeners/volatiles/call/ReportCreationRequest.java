/*
 * Names an object and its parent by plugin type and identifier, with a role hint, all set by the
 * constructor. The link fields stay null until linkTo sets all four at once, and customInfo stays
 * null until its setter is called. linkTo and the chained setters all return the request, so a
 * report can be built in one expression.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants.PluginType;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reports an object a job created on a host, under its parent object. The object may be linked to
 * another one (a disk to the snapshot it was attached from), and may carry custom info that the
 * product needs to remove it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportCreationRequest {

    private PluginType parentType;
    private String parentIdentifier;
    private PluginType objectType;
    private String identifier;
    private RoleHint roleHint;
    private PluginType linkedParentType;
    private String linkedParentIdentifier;
    private PluginType linkedObjectType;
    private String linkedIdentifier;
    /**
     * Typed Object, so any value can be stored, and whoever reads it must know which type to cast
     * it to.
     */
    private Object customInfo;

    public ReportCreationRequest(PluginType parentType, String parentIdentifier, PluginType objectType, String identifier,
                                 RoleHint roleHint) {
        this.parentType = parentType;
        this.parentIdentifier = parentIdentifier;
        this.objectType = objectType;
        this.identifier = identifier;
        this.roleHint = roleHint;
    }

    public ReportCreationRequest linkTo(PluginType linkedParentType, String linkedParentIdentifier, PluginType linkedObjectType,
                                        String linkedIdentifier) {
        this.linkedParentType = linkedParentType;
        this.linkedParentIdentifier = linkedParentIdentifier;
        this.linkedObjectType = linkedObjectType;
        this.linkedIdentifier = linkedIdentifier;
        // Returning this lets linkTo sit in a setter chain, for example new
        // ReportCreationRequest(...).linkTo(...).setCustomInfo(info).
        return this;
    }
}
