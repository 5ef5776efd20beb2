package com.company.product.api.plugin.features.itemrestore.call;

/**
 * The result a recovery session returns for a request.
 */
public interface Result {
}
