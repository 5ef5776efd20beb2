/*
 * Wraps a NetworkConfigSection element and exposes its NetworkConfig children as VappNetworkConfig
 * objects in a list the constructor builds once. List and element are tied only for removal:
 * removing a network through remove(Object) or the list's iterator also detaches its NetworkConfig
 * element, so getElement then returns a section without it. Additions to the list, and children
 * added to the element later, do not show on the other side.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.util.VcloudXml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The networks of a vApp, backed by its NetworkConfigSection element. Removing a network from the
 * list removes it from the XML as well.
 */
public class NetworkConfigSection {

    private final Element element;

    private final List<VappNetworkConfig> vappNetworkConfigs;

    public NetworkConfigSection(Element element) {
        this.element = element;
        List<VappNetworkConfig> configs = new ArrayList<>();
        for (Element config : VcloudXml.children(element, "NetworkConfig")) {
            configs.add(new VappNetworkConfig(config));
        }
        this.vappNetworkConfigs = new SyncedList(configs);
    }

    /**
     * The section's XML element, with the networks left in the list.
     */
    public Element getElement() {
        return element;
    }

    public List<VappNetworkConfig> getVappNetworkConfigs() {
        return vappNetworkConfigs;
    }

    @Override
    public String toString() {
        return "NetworkConfigSection{" + vappNetworkConfigs + '}';
    }

    /**
     * A list whose removals also drop the element of the removed network from the section.
     */
    private final class SyncedList extends ArrayList<VappNetworkConfig> {

        SyncedList(List<VappNetworkConfig> configs) {
            super(configs);
        }

        @Override
        public Iterator<VappNetworkConfig> iterator() {
            // The wrapping iterator only adds the XML removal; iteration order and
            // concurrent-modification checks come from ArrayList's own iterator.
            Iterator<VappNetworkConfig> delegate = super.iterator();
            return new Iterator<VappNetworkConfig>() {
                private VappNetworkConfig current;

                @Override
                public boolean hasNext() {
                    return delegate.hasNext();
                }

                @Override
                public VappNetworkConfig next() {
                    current = delegate.next();
                    return current;
                }

                @Override
                public void remove() {
                    // The list entry is removed first, so a remove without a prior next, or a
                    // second remove, throws from the delegate before the XML changes.
                    delegate.remove();
                    // current is the network next returned last, and its element is detached from
                    // this section.
                    element.removeChild(current.getElement());
                }
            };
        }

        @Override
        public boolean remove(Object o) {
            boolean removed = super.remove(o);
            // The element is removed only when the list held the object, so removing an unknown
            // network leaves the XML as it was.
            if (removed) {
                element.removeChild(((VappNetworkConfig) o).getElement());
            }
            return removed;
        }
    }
}
