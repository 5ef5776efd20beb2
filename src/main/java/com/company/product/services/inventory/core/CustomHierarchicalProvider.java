/*
 * A single-method interface, so a lambda can supply a parent mapping that overrides the item's own
 * parent when a hierarchy is walked upward.
 */
package com.company.product.services.inventory.core;

import com.company.product.services.core.model.Hierarchical;

/**
 * Gives the parent of an item as a view of a collector shows it, which may differ from the item's
 * own parent; null ends the path.
 */
@FunctionalInterface
public interface CustomHierarchicalProvider {

    Hierarchical getParent(Hierarchical item);
}
