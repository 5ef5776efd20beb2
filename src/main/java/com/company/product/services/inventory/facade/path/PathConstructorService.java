/*
 * Walks up from an item through its own parents, or through those a provider supplies, adding one
 * element per ancestor, then reverses the list so the root comes first. An identity-keyed visited
 * map stops the walk at the first repeated ancestor. The item itself heads the walk only when
 * includeSelf is set.
 */
package com.company.product.services.inventory.facade.path;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.CustomHierarchicalProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Builds the path of an inventory item in a tree: its ancestors from the root down, separated by
 * "/", each given by its name or its vid. For example a VM below host "h1" of cluster "c1" has
 * the name path "c1/h1".
 */
@Service
public class PathConstructorService {

    public static final String SEPARATOR = "/";

    public enum ATTRIBUTE {
        NAME,
        VID
    }

    /**
     * @param item the item
     * @param includeSelf whether the item itself ends the path, as when the path of a container
     *                    locates the items below it
     * @param attribute what each path element shows
     * @param provider the parents as a view shows them; null for the items' own parents
     */
    public String create(Hierarchical item, boolean includeSelf, ATTRIBUTE attribute,
                         @N CustomHierarchicalProvider provider) {
        List<String> elements = new ArrayList<>();
        // Keyed by reference, so distinct ancestors that are equal by equals still count as
        // different, and only the very same object ends the walk.
        Map<Hierarchical, Boolean> visited = new IdentityHashMap<>();
        if (includeSelf) {
            elements.add(toElement(item, attribute));
        }
        // Marked even when it isn't part of the path, so a parent chain leading back to the item
        // stops there.
        visited.put(item, Boolean.TRUE);
        Hierarchical parent = getParent(item, provider);
        // A cycle in the parents ends the path rather than looping.
        while (parent != null && visited.put(parent, Boolean.TRUE) == null) {
            elements.add(toElement(parent, attribute));
            parent = getParent(parent, provider);
        }
        // Elements were gathered child first. A VM "vm" in host "h1" of cluster "c1" with
        // includeSelf gives [vm, h1, c1], joined as "c1/h1/vm". A parentless item without
        // includeSelf gives an empty path.
        Collections.reverse(elements);
        return String.join(SEPARATOR, elements);
    }

    private static Hierarchical getParent(Hierarchical item, @N CustomHierarchicalProvider provider) {
        // A provider replaces the item's own parent lookup for every step of the walk, not just
        // the first.
        return provider != null ? provider.getParent(item) : item.getParent();
    }

    private static String toElement(Hierarchical item, ATTRIBUTE attribute) {
        switch (attribute) {
            case VID:
                return InventoryTypeService.toVid(item);
            case NAME:
            default:
                // Non-Identifiable items fall back to String.valueOf, and a null name from getName
                // is joined as the text null.
                return item instanceof Identifiable ? ((Identifiable) item).getName() : String.valueOf(item);
        }
    }
}
