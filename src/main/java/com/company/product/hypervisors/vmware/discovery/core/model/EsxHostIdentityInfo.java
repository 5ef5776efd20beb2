/*
 * Stores the identity details reported for an ESX host in its own table, linked one-to-one from
 * EsxHost, which cascades every operation to it. Both the copying constructor and later refreshes
 * go through update, which copies seven values from an EsxIdentityInfo. Name, morId, uuid and
 * hostname are not kept here; EsxHost adds them back when it builds an EsxIdentityInfo.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.services.i18n.RenderingUtils;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "vmware_HostsIdentityInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class EsxHostIdentityInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ServiceTag", nullable = true)
    private String serviceTag;

    @Basic
    @Column(name = "AssetTag", nullable = true)
    private String assetTag;

    @Basic
    @Column(name = "ManagementAddress", nullable = true)
    private String managementAddress;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "ApiVersion", nullable = true)
    private String apiVersion;

    /**
     * Column sized to 8192 characters because the OEM details can be much longer than the other
     * identity values.
     */
    @Basic
    @Column(name = "OemSpecificInfo", nullable = true, columnDefinition = "VARCHAR(8192)")
    private String oemSpecificInfo;

    @Basic
    @Column(name = "SslThumbprint", nullable = true)
    private String sslThumbprint;

    /**
     * No-argument constructor used by JPA to build instances when loading rows.
     */
    public EsxHostIdentityInfo() {
    }

    /**
     * Delegates to update, so a new row and a refreshed row receive exactly the same fields.
     */
    public EsxHostIdentityInfo(EsxIdentityInfo identityInfo) {
        update(identityInfo);
    }

    /**
     * Overwrites all seven fields, nulls included, so a refresh that lacks a value clears the
     * stored one. The argument must not be null, and id is left as it is.
     */
    public void update(EsxIdentityInfo identityInfo) {
        this.serviceTag = identityInfo.getServiceTag();
        this.oemSpecificInfo = identityInfo.getOemSpecificInfo();
        this.sslThumbprint = identityInfo.getSslThumbprint();
        this.assetTag = identityInfo.getAssetTag();
        this.managementAddress = identityInfo.getManagementAddress();
        this.version = identityInfo.getVersion();
        this.apiVersion = identityInfo.getApiVersion();
    }

    public String getAssetTag() {
        return assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public String getManagementAddress() {
        return managementAddress;
    }

    public void setManagementAddress(String managementAddress) {
        this.managementAddress = managementAddress;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public EsxHostIdentityInfo setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public void setServiceTag(String serviceTag) {
        this.serviceTag = serviceTag;
    }

    public String getOemSpecificInfo() {
        return oemSpecificInfo;
    }

    public void setOemSpecificInfo(String oemSpecificInfo) {
        this.oemSpecificInfo = oemSpecificInfo;
    }

    public String getSslThumbprint() {
        return sslThumbprint;
    }

    public void setSslThumbprint(String sslThumbprint) {
        this.sslThumbprint = sslThumbprint;
    }

    @Override
    public String toString() {
        // serviceTag is passed through RenderingUtils before printing, while the other fields are
        // printed as they are.
        return "EsxHostIdentityInfo{" +
                "id=" + id +
                ", serviceTag='" + RenderingUtils.obfuscate(serviceTag) + '\'' +
                ", assetTag='" + assetTag + '\'' +
                ", managementAddress='" + managementAddress + '\'' +
                ", version='" + version + '\'' +
                ", apiVersion='" + apiVersion + '\'' +
                ", oemSpecificInfo='" + oemSpecificInfo + '\'' +
                ", sslThumbprint='" + sslThumbprint + '\'' +
                '}';
    }
}
