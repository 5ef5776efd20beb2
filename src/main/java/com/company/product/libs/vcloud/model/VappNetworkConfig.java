/*
 * Wraps one NetworkConfig element of a vApp document and reads its values again on every call, so
 * it reflects the current DOM. Values under Configuration go through a fresh NetworkConfiguration
 * wrapper each time, and the NAT methods edit the wrapped element in place, so their changes are
 * part of the XML once the owning section is serialized and sent.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.util.VcloudXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One network of a vApp, backed by its NetworkConfig element.
 */
public class VappNetworkConfig {

    private final Element element;

    public VappNetworkConfig(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    public String getNetworkName() {
        return VcloudXml.attr(element, "networkName");
    }

    public String getDescription() {
        return VcloudXml.childText(element, "Description");
    }

    /**
     * A new wrapper per call; null when the element has no Configuration child, which the getters
     * below pass on as null instead of failing.
     */
    public NetworkConfiguration getConfiguration() {
        Element configuration = VcloudXml.child(element, "Configuration");
        return configuration == null ? null : new NetworkConfiguration(configuration);
    }

    public String getFenceMode() {
        NetworkConfiguration configuration = getConfiguration();
        return configuration == null ? null : configuration.getFenceMode();
    }

    public String getParentNetworkName() {
        NetworkConfiguration configuration = getConfiguration();
        ReferenceType parent = configuration == null ? null : configuration.getParentNetwork();
        return parent == null ? null : parent.getName();
    }

    /**
     * Null when IsDeployed is absent; otherwise Boolean.valueOf, so any text other than "true" in
     * any case gives false.
     */
    public Boolean getIsDeployed() {
        String deployed = VcloudXml.childText(element, "IsDeployed");
        return deployed == null ? null : Boolean.valueOf(deployed);
    }

    public Boolean getRetainNetInfoAcrossDeployments() {
        NetworkConfiguration configuration = getConfiguration();
        // This flag is read straight from the Configuration element rather than through a
        // NetworkConfiguration getter.
        String retain = configuration == null ? null : VcloudXml.childText(configuration.getElement(), "RetainNetInfoAcrossDeployments");
        return retain == null ? null : Boolean.valueOf(retain);
    }

    /**
     * The network has a NAT service with at least one rule.
     */
    public boolean isNatRulesExists() {
        NetworkConfiguration configuration = getConfiguration();
        Element nat = configuration == null ? null : configuration.getNatService();
        return nat != null && !VcloudXml.children(nat, "NatRule").isEmpty();
    }

    /**
     * Drops the NAT rules of the network, keeping the service itself.
     */
    public void resetNatRules() {
        NetworkConfiguration configuration = getConfiguration();
        Element nat = configuration == null ? null : configuration.getNatService();
        if (nat != null) {
            for (Element rule : VcloudXml.children(nat, "NatRule")) {
                nat.removeChild(rule);
            }
        }
    }

    /**
     * Replaces this network's NAT service with a copy of the one of the given configuration.
     */
    public void updateNatRules(NetworkConfiguration source) {
        NetworkConfiguration configuration = getConfiguration();
        Element sourceNat = source == null ? null : source.getNatService();
        // Nothing happens when this network has no Configuration or the source has no NAT service,
        // so an existing service is never removed here.
        if (configuration == null || sourceNat == null) {
            return;
        }
        Element features = VcloudXml.child(configuration.getElement(), "Features");
        // A missing Features element is created in the Configuration's own namespace and prefix,
        // so the new child serializes like its siblings.
        if (features == null) {
            features = configuration.getElement().getOwnerDocument().createElementNS(configuration.getElement().getNamespaceURI(),
                    configuration.getElement().getPrefix() == null ? "Features" : configuration.getElement().getPrefix() + ":Features");
            configuration.getElement().appendChild(features);
        }
        Element current = VcloudXml.child(features, "NatService");
        // importNode with deep copy makes a copy of the source's NAT service, rules included, that
        // belongs to this document; the source element stays where it was.
        Node copy = features.getOwnerDocument().importNode(sourceNat, true);
        // Replacing rather than appending keeps a single NatService under Features.
        if (current != null) {
            features.replaceChild(copy, current);
        } else {
            features.appendChild(copy);
        }
    }

    @Override
    public String toString() {
        return "VappNetworkConfig{networkName=" + getNetworkName() + ", fenceMode=" + getFenceMode() + '}';
    }
}
