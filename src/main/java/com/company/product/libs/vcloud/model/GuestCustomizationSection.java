/*
 * Typed view over one GuestCustomizationSection XML element. The getters read the child texts
 * again on every call, and the setters write into the element, so changes go straight into the
 * document that holds it.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.util.VcloudXml;

import org.w3c.dom.Element;

/**
 * The guest customization settings of a VM, backed by its GuestCustomizationSection element.
 * Flags are kept as their text ("true" or "false").
 */
public class GuestCustomizationSection {

    private final Element element;

    public GuestCustomizationSection(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    /**
     * Nothing is cached here, so a value read after a setter call reflects that change.
     */
    public String getEnabled() {
        return VcloudXml.childText(element, "Enabled");
    }

    public String getComputerName() {
        return VcloudXml.childText(element, "ComputerName");
    }

    public String getJoinDomainEnabled() {
        return VcloudXml.childText(element, "JoinDomainEnabled");
    }

    public String getAdminPasswordEnabled() {
        return VcloudXml.childText(element, "AdminPasswordEnabled");
    }

    public String getAdminPasswordAuto() {
        return VcloudXml.childText(element, "AdminPasswordAuto");
    }

    /**
     * A null password removes it, so the server generates or keeps one.
     */
    public void setAdminPassword(String password) {
        VcloudXml.setChildText(element, "AdminPassword", password);
    }

    public void setDomainUserPassword(String password) {
        VcloudXml.setChildText(element, "DomainUserPassword", password);
    }

    @Override
    public String toString() {
        // Only the two flags are printed, so neither the passwords nor the computer name appear in
        // toString output.
        return "GuestCustomizationSection{enabled=" + getEnabled() + ", joinDomainEnabled=" + getJoinDomainEnabled() + '}';
    }
}
