package com.company.product.api.plugin.features.olr;

/**
 * An attribute of application items that a search can match. Each application names its own;
 * the name is what a search criterion refers to.
 */
public interface OlrSearchAttribute {
}
