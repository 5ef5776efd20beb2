/*
 * Live view of one NetworkConnection element: each getter reads the element again and each setter
 * writes to it, so the wrapper keeps no values of its own and all of them stay text.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.util.VcloudXml;

import org.w3c.dom.Element;

/**
 * One network connection of a VM, backed by its NetworkConnection element: changes made here are
 * part of the section's XML when the section is sent back.
 */
public class VmNetworkConnection {

    private final Element element;

    public VmNetworkConnection(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    public String getNetwork() {
        return VcloudXml.attr(element, "network");
    }

    public void setNetwork(String network) {
        // setAttribute replaces any earlier network attribute, so the connection is moved to the
        // named network rather than given a second one.
        element.setAttribute("network", network);
    }

    public String getNetworkConnectionIndex() {
        return VcloudXml.childText(element, "NetworkConnectionIndex");
    }

    public String getIpAddress() {
        return VcloudXml.childText(element, "IpAddress");
    }

    public String getMacAddress() {
        return VcloudXml.childText(element, "MACAddress");
    }

    public String getIsConnected() {
        return VcloudXml.childText(element, "IsConnected");
    }

    public void setIsConnected(String isConnected) {
        // The child's text is written through VcloudXml.setChildText, so the value becomes part of
        // the same element the section serializes.
        VcloudXml.setChildText(element, "IsConnected", isConnected);
    }

    public String getIpAddressAllocationMode() {
        return VcloudXml.childText(element, "IpAddressAllocationMode");
    }

    public void setIpAddressAllocationMode(String mode) {
        VcloudXml.setChildText(element, "IpAddressAllocationMode", mode);
    }

    public String getSecondaryIpAddressAllocationMode() {
        return VcloudXml.childText(element, "SecondaryIpAddressAllocationMode");
    }

    /**
     * A null mode removes the setting.
     */
    public void setSecondaryIpAddressAllocationMode(String mode) {
        VcloudXml.setChildText(element, "SecondaryIpAddressAllocationMode", mode);
    }

    @Override
    public String toString() {
        // Only network and allocation mode are printed, each read from the element at the moment
        // of the call.
        return "VmNetworkConnection{network=" + getNetwork() + ", ipAddressAllocationMode=" + getIpAddressAllocationMode() + '}';
    }
}
