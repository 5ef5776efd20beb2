/*
 * Names one object that a job created and that is now obsolete, by its own plugin type and
 * identifier and by those of its parent. There is no no-argument constructor, so all four values
 * are given up front.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call;

import com.company.product.api.plugin.factory.PluginConstants.PluginType;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reports that an object a job created on a host is no longer needed and may be removed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportObsoleteRequest {

    /**
     * The parent pair locates the object, and the object pair names it inside that parent. Chained
     * setters can change any of them later.
     */
    private PluginType parentType;
    private String parentIdentifier;
    private PluginType objectType;
    private String identifier;

    public ReportObsoleteRequest(PluginType parentType, String parentIdentifier, PluginType objectType, String identifier) {
        this.parentType = parentType;
        this.parentIdentifier = parentIdentifier;
        this.objectType = objectType;
        this.identifier = identifier;
    }
}
