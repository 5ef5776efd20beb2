/*
 * A plain mutable bean with only the implicit default constructor, so every field starts as null
 * or zero and is filled through chained setters.
 */
package com.company.product.api.plugin.features.volatiles.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Removes an object a job left behind on a host. The failure count tells how many times removing
 * it failed before; events about the removal go to the listener.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RemoveVolatileObjectRequest {

    /**
     * The object is named by a type and an identifier, and its parent is named the same way.
     */
    private String objectType;
    private String objectIdentifier;
    private String parentType;
    private String parentIdentifier;
    /**
     * Starts at 0, which stands for no earlier failed attempt.
     */
    private int failureCount;
    private PluginEventListener pluginEventListener;
}
