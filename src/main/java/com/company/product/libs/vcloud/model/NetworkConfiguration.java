/*
 * Typed view over the Configuration element of a vApp network: getters read child elements and
 * attributes, and setters edit the element in place. Fence mode is plain text, the parent network
 * is rebuilt as a ReferenceType on each read, and the IP scope and NAT accessors search the whole
 * subtree.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.util.VcloudXml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Configuration element of a vApp network: its parent network, fence mode, IP scopes and
 * features such as NAT.
 */
public class NetworkConfiguration {

    private final Element element;

    public NetworkConfiguration(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    public String getFenceMode() {
        return VcloudXml.childText(element, "FenceMode");
    }

    public void setFenceMode(String fenceMode) {
        VcloudXml.setChildText(element, "FenceMode", fenceMode);
    }

    /**
     * The parent network link; null for a network with none.
     */
    public ReferenceType getParentNetwork() {
        Element parent = VcloudXml.child(element, "ParentNetwork");
        if (parent == null) {
            return null;
        }
        // A new ReferenceType is built on every call, so changing it leaves the XML alone; only
        // setParentNetwork writes a link back.
        return new ReferenceType()
                .setHref(VcloudXml.attr(parent, "href"))
                .setId(VcloudXml.attr(parent, "id"))
                .setName(VcloudXml.attr(parent, "name"))
                .setType(VcloudXml.attr(parent, "type"));
    }

    /**
     * Replaces the parent network link; null removes it. The link goes right after the IP
     * scopes, where the schema expects it.
     */
    public void setParentNetwork(ReferenceType parentNetwork) {
        Element current = VcloudXml.child(element, "ParentNetwork");
        if (current != null) {
            // The old link is dropped first, so the element never holds two ParentNetwork
            // children.
            element.removeChild(current);
        }
        if (parentNetwork == null) {
            return;
        }
        // The new element takes the namespace and prefix of the Configuration element, so with
        // prefix "vc" it is written as "vc:ParentNetwork" in the same namespace.
        Element link = element.getOwnerDocument().createElementNS(element.getNamespaceURI(),
                element.getPrefix() == null ? "ParentNetwork" : element.getPrefix() + ":ParentNetwork");
        // Only href and name are written; the id and type of the given reference are not stored.
        link.setAttribute("href", parentNetwork.getHref());
        if (parentNetwork.getName() != null) {
            link.setAttribute("name", parentNetwork.getName());
        }
        Element scopes = VcloudXml.child(element, "IpScopes");
        // Without IpScopes the link goes before the first child; when IpScopes is the last child,
        // its next sibling is null and insertBefore appends the link at the end.
        Node before = scopes == null ? element.getFirstChild() : scopes.getNextSibling();
        element.insertBefore(link, before);
    }

    /**
     * Marks every IP scope as inherited from the parent network or as defined by the vApp.
     */
    public void updateIpScopesInherited(boolean inherited) {
        // Every IpScope at any depth below the configuration gets its IsInherited child set to
        // "true" or "false".
        for (Element scope : VcloudXml.descendants(element, "IpScope")) {
            VcloudXml.setChildText(scope, "IsInherited", Boolean.toString(inherited));
        }
    }

    public Element getNatService() {
        // The search covers the whole subtree, so a NatService nested at any depth is found.
        return VcloudXml.descendant(element, "NatService");
    }
}
