package com.company.product.services.util.volatiles.integration;

/**
 * Base of the details that are stored, as JSON, with a volatile object.
 */
public abstract class AbstractVolatileObjectInfo implements VolatileObjectInfo {
}
