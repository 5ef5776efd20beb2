/*
 * Predicate that ClassUtils.getClasses applies to each loaded class; a null or false answer drops
 * it.
 */
package com.company.product.utils.clazz;

/**
 * Chooses the classes that a class scan keeps.
 */
public interface ClassFilter {

    Boolean isValidClass(Class clazz);
}
