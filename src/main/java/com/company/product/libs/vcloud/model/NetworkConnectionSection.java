/*
 * Wraps a VM's NetworkConnectionSection DOM element and exposes its NetworkConnection children as
 * live wrappers, so edits made through them change the same element that getElement returns and
 * that can be serialized back.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.util.VcloudXml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The network connections of a VM, backed by its NetworkConnectionSection element.
 */
public class NetworkConnectionSection {

    private final Element element;

    private final List<VmNetworkConnection> vmNetworkConnections = new ArrayList<>();

    /**
     * The list is filled once here, one wrapper per child element; adding or removing list entries
     * later leaves the XML unchanged.
     */
    public NetworkConnectionSection(Element element) {
        this.element = element;
        for (Element connection : VcloudXml.children(element, "NetworkConnection")) {
            vmNetworkConnections.add(new VmNetworkConnection(connection));
        }
    }

    public Element getElement() {
        return element;
    }

    public String getPrimaryNetworkConnectionIndex() {
        return VcloudXml.childText(element, "PrimaryNetworkConnectionIndex");
    }

    public List<VmNetworkConnection> getVmNetworkConnections() {
        return vmNetworkConnections;
    }

    @Override
    public String toString() {
        return "NetworkConnectionSection{" + vmNetworkConnections + '}';
    }
}
