/*
 * Persists a remote node's record as a JPA entity held in Hibernate's second-level cache: identity
 * and trust material, version and OS strings, and a set of boolean capability flags.
 * getSupportedHvTypes turns the capability flags into a list of hypervisor types. Key and password
 * each have a previous copy. applyEditChanges commits the current values into it,
 * rollbackEditChanges restores from it, and areCriticalChanges compares the keys, so callers
 * should apply or roll back after each edit. cloneInstance and updateItem both copy state through
 * one private update method.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.api.plugin.factory.services.rendering.GlobalRenderingService;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.nakivo.nbr.controller.utils.HashUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means JPA reads and writes the fields directly, so neither the Lombok accessors nor
 * the hand-written ones below take part in mapping. chain = true makes every generated setter
 * return this, which the single-expression chain in update depends on.
 */
@Entity(name = "RnRuntimeInfo")
@Table(name = "RemoteNodesRuntimeInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class RuntimeInfo implements Identifiable, CanAssignToTenant {
    /**
     * IDENTITY generation leaves id null until the row is inserted. cloneInstance never copies it,
     * so a clone gets a fresh id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The unique constraint applies to this column. The columnDefinition text, including its
     * default, only matters when the schema is generated from this mapping.
     */
    @Basic
    @Column(name = "Uuid", unique = true, nullable = true, columnDefinition = "VARCHAR(4096) DEFAULT ''")
    private String uuid;

    @Basic
    @Column(name = "Fingerprint", nullable = true, columnDefinition = "VARCHAR(4096) DEFAULT ''")
    private String fingerprint;

    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    /**
     * getKeyInBytes converts this to bytes through DeployUtils.decodeHex, and areCriticalChanges
     * compares it with keyPrevious.
     */
    @Basic
    @Column(name = "Key", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String key;

    @Basic
    @Column(name = "KeyPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String keyPrevious;

    @Basic
    @Column(name = "Certificate", nullable = true)
    private CERTIFICATE_STATUS certificate;

    @Basic
    @Column(name = "BiosUuid", nullable = true)
    private String biosUuid;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "Os", nullable = true)
    private String os;

    /**
     * The primitive boolean flags in this class are all non-nullable columns, so a new instance
     * starts with every capability false until update or a setter changes it.
     */
    @Basic
    @Column(name = "VmwarevSphereSupport", nullable = false)
    private boolean vmwarevSphereSupport;

    @Basic
    @Column(name = "VmwarevSpherePre55Support", nullable = false)
    private boolean vmwarevSpherePre55Support;

    @Basic
    @Column(name = "MsHypervSupport", nullable = false)
    private boolean msHypervSupport;

    @Basic
    @Column(name = "NutanixSupport", nullable = false)
    private boolean nutanixSupport;

    @Basic
    @Column(name = "AwsEc2Support", nullable = false)
    private boolean awsEc2Support;

    @Basic
    @Column(name = "RepositoryManagementSupport", nullable = false)
    private boolean repositoryManagementSupport;

    @Basic
    @Column(name = "CifsShareSupport", nullable = false)
    private boolean cifsShareSupport;

    @Basic
    @Column(name = "NfsShareSupport", nullable = false)
    private boolean nfsShareSupport;

    @Basic
    @Column(name = "RepositoryEncryptionSupport", nullable = false)
    private boolean repositoryEncryptionSupport;

    @Basic
    @Column(name = "AwsS3Support", nullable = false)
    private boolean awsS3Support;

    @Basic
    @Column(name = "HpeStoreOnceCatalystSupport", nullable = false)
    private boolean hpeStoreOnceCatalystSupport;

    @Basic
    @Column(name = "WindowsGuestsRecoverySupport", nullable = false)
    private boolean windowsGuestsRecoverySupport;

    @Basic
    @Column(name = "LinuxGuestsRecoverySupport", nullable = false)
    private boolean linuxGuestsRecoverySupport;

    @Basic
    @Column(name = "FlashVmBootSupport", nullable = false)
    private boolean flashVmBootSupport;

    @Basic
    @Column(name = "SaaSRepositorySupport", nullable = false)
    private boolean saaSRepositorySupport;

    @Basic
    @Column(name = "OlrSupport", nullable = false)
    private boolean olrSupport;

    @Basic
    @Column(name = "AzureBlobSupport", nullable = false)
    private boolean azureBlobSupport;

    /**
     * This field has hand-written accessors below, so Lombok generates none for it. update never
     * copies it, so each copy keeps the tenant it was given.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "DirectConnectSupport", nullable = false)
    private boolean directConnectSupport;

    /**
     * For a boolean field whose name starts with is, Lombok generates isFreeBsd() and
     * setFreeBsd(). That is why update calls setFreeBsd rather than setIsFreeBsd.
     */
    @Basic
    @Column(name = "IsFreeBsd", nullable = false)
    private boolean isFreeBsd;

    @Basic
    @Column(name = "ExecuteCommandSupport", nullable = false)
    private boolean executeCommandSupport;

    @Column(name = "NotBefore", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime notBefore;

    @Column(name = "NotAfter", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime notAfter;

    @Basic
    @Column(name = "JournalServiceSupport", nullable = false)
    private boolean journalServiceSupport;

    @Basic
    @Column(name = "JournalServiceVersion", nullable = true)
    private String journalServiceVersion;

    public RuntimeInfo() {
    }

    @Override
    public String getName() {
        // Not applicable
        return null;
    }

    /**
     * Returns the stored value unchanged, the same as the Lombok getBiosUuid. update reads it
     * through this method.
     */
    public String getBiosRawUuid() {
        return biosUuid;
    }

    /**
     * Unlike getFingerprintInBytes there is no null guard here, so the result for a null key
     * depends on DeployUtils.decodeHex.
     */
    public byte[] getKeyInBytes() {
        return DeployUtils.decodeHex(key);
    }

    /**
     * A null fingerprint returns null without calling the decoder.
     */
    public byte[] getFingerprintInBytes() {
        return fingerprint != null ? HashUtils.decodeFingerprint(fingerprint) : null;
    }

    /**
     * Builds a fresh list on every call, so callers may modify it. Each set flag adds its types in
     * a fixed order. The first check adds two types, so with only that flag set the list has four
     * entries. With no flag set it holds just the two unconditional ones, so it is never empty.
     */
    public List<CommonConstants.HvType> getSupportedHvTypes() {
        final List<CommonConstants.HvType> supportedHvTypes = new ArrayList<>(1);

        if (isVmwarevSphereSupport()) {
            supportedHvTypes.add(CommonConstants.HvType.VMWARE);
            supportedHvTypes.add(CommonConstants.HvType.VCLOUD);
        }
        if (isAwsEc2Support()) {
            supportedHvTypes.add(CommonConstants.HvType.AWS);
        }
        if (isMsHypervSupport()) {
            supportedHvTypes.add(CommonConstants.HvType.HYPERV);
        }
        if (isNutanixSupport()) {
            supportedHvTypes.add(CommonConstants.HvType.NUTANIX);
        }
        if (isSaaSRepositorySupport()) {
            supportedHvTypes.add(CommonConstants.HvType.OFFICE365);
        }
        // Appended regardless of flags, so these are always the last two entries.
        supportedHvTypes.add(CommonConstants.HvType.PHYSICAL);
        supportedHvTypes.add(CommonConstants.HvType.PROXMOX);

        return supportedHvTypes;
    }

    /**
     * Takes the current key and password as the baseline. After this, areCriticalChanges returns
     * false until the key changes again.
     */
    public RuntimeInfo applyEditChanges() {
        keyPrevious = key;
        passwordPrevious = password;
        return this;
    }

    /**
     * Restores key and password from the baseline taken by the last applyEditChanges. If no
     * baseline was ever taken, both become whatever the previous fields hold, possibly null.
     */
    public RuntimeInfo rollbackEditChanges() {
        key = keyPrevious;
        password = passwordPrevious;
        return this;
    }

    /**
     * Only the key is compared, so a password-only edit is not critical. ObjectUtils.notEqual
     * treats two nulls as equal: key "a" with keyPrevious "a", or both null, gives false, while
     * "a" against null gives true.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(key, keyPrevious);
    }

    /**
     * @return true if the version string marks a NAS build.
     */
    public boolean isNasVersion() {
        // This is a case-sensitive substring test, and a null version gives false.
        return version != null && version.contains("n");
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public RuntimeInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }
    
    /**
     * Matches anywhere in the os string without regard to case, lowercasing with the default
     * locale. A null os gives false.
     */
    public boolean isWindows() {
        return os != null && os.toLowerCase().contains("windows");
    }
    
    /**
     * Stored by ordinal through the certificate field, so new constants must go at the end, and
     * reordering changes the meaning of stored rows.
     */
    public static enum CERTIFICATE_STATUS {
        REJECTED, ACCEPTED
    }

    /**
     * The clone keeps the given tenant id and takes every other copied field from this instance.
     * Its id is left null, so it is inserted as a new row.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        final RuntimeInfo runtimeInfo = new RuntimeInfo().setMasterTenantVid(masterTenantVid);
        runtimeInfo.update(this);
        return runtimeInfo;
    }

    /**
     * Copies newItem's state onto this entity while keeping this entity's id and masterTenantVid.
     * An argument that is not a RuntimeInfo fails with ClassCastException.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((RuntimeInfo) newItem);
        return this;
    }

    /**
     * The calls run as one expression because each setter returns this under chain = true. key and
     * keyPrevious are both copied, so areCriticalChanges on the target gives the same answer as on
     * the source.
     */
    private void update(RuntimeInfo newItem) {
        this.setAwsEc2Support(newItem.isAwsEc2Support())
                .setAwsS3Support(newItem.isAwsS3Support())
                .setBiosUuid(newItem.getBiosRawUuid())
                .setCifsShareSupport(newItem.isCifsShareSupport())
                .setFingerprint(newItem.getFingerprint())
                .setNotBefore(newItem.getNotBefore())
                .setNotAfter(newItem.getNotAfter())
                .setFlashVmBootSupport(newItem.isFlashVmBootSupport())
                .setHpeStoreOnceCatalystSupport(newItem.isHpeStoreOnceCatalystSupport())
                .setPassword(newItem.getPassword())
                .setKey(newItem.getKey())
                .setKeyPrevious(newItem.getKeyPrevious())
                .setLinuxGuestsRecoverySupport(newItem.isLinuxGuestsRecoverySupport())
                .setMsHypervSupport(newItem.isMsHypervSupport())
                .setNfsShareSupport(newItem.isNfsShareSupport())
                .setNutanixSupport(newItem.isNutanixSupport())
                .setOlrSupport(newItem.isOlrSupport())
                .setAzureBlobSupport(newItem.isAzureBlobSupport())
                .setOs(newItem.getOs())
                .setRepositoryEncryptionSupport(newItem.isRepositoryEncryptionSupport())
                .setRepositoryManagementSupport(newItem.isRepositoryManagementSupport())
                .setSaaSRepositorySupport(newItem.isSaaSRepositorySupport())
                .setUuid(newItem.getUuid())
                .setVersion(newItem.getVersion())
                .setVmwarevSpherePre55Support(newItem.isVmwarevSpherePre55Support())
                .setVmwarevSphereSupport(newItem.isVmwarevSphereSupport())
                .setWindowsGuestsRecoverySupport(newItem.isWindowsGuestsRecoverySupport())
                .setDirectConnectSupport(newItem.isDirectConnectSupport())
                .setJournalServiceSupport(newItem.isJournalServiceSupport())
                .setFreeBsd(newItem.isFreeBsd())
                .setExecuteCommandSupport(newItem.isExecuteCommandSupport())
                .setJournalServiceVersion(newItem.getJournalServiceVersion());
    }

    /**
     * Password, key and keyPrevious are rendered through GlobalRenderingService rather than
     * appended directly. All other fields, fingerprint included, print as held.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("RuntimeInfo{")
                .append("id=").append(id)
                .append(", uuid='").append(uuid).append('\'')
                .append(", fingerprint='").append(fingerprint).append('\'')
                .append(", notBefore='").append(this.notBefore).append('\'')
                .append(", notAfter='").append(this.notAfter).append('\'')
                .append(", password=[").append(GlobalRenderingService.obfuscatePassword(password)).append(']')
                .append(", key=[").append(GlobalRenderingService.obfuscatePassword(key)).append(']')
                .append(", keyPrevious=[").append(GlobalRenderingService.obfuscatePassword(keyPrevious)).append(']')
                .append(", biosUuid='").append(biosUuid).append('\'')
                .append(", certificate='").append(certificate).append('\'')
                .append(", version='").append(version).append('\'')
                .append(", os='").append(os).append('\'')
                .append(", vmwarevSphereSupport=").append(vmwarevSphereSupport)
                .append(", vmwarevSpherePre55Support=").append(vmwarevSpherePre55Support)
                .append(", msHypervSupport=").append(msHypervSupport)
                .append(", nutanixSupport=").append(nutanixSupport)
                .append(", awsEc2Support=").append(awsEc2Support)
                .append(", repositoryManagementSupport=").append(repositoryManagementSupport)
                .append(", cifsShareSupport=").append(cifsShareSupport)
                .append(", nfsShareSupport=").append(nfsShareSupport)
                .append(", repositoryEncryptionSupport=").append(repositoryEncryptionSupport)
                .append(", awsS3Support=").append(awsS3Support)
                .append(", hpeStoreOnceCatalystSupport=").append(hpeStoreOnceCatalystSupport)
                .append(", windowsGuestsRecoverySupport=").append(windowsGuestsRecoverySupport)
                .append(", linuxGuestsRecoverySupport=").append(linuxGuestsRecoverySupport)
                .append(", flashVmBootSupport=").append(flashVmBootSupport)
                .append(", saaSRepositorySupport=").append(saaSRepositorySupport)
                .append(", olrSupport=").append(olrSupport)
                .append(", azureBlobSupport=").append(azureBlobSupport)
                .append(", masterTenantVid='").append(masterTenantVid).append('\'')
                .append(", directConnectSupport='").append(directConnectSupport).append('\'')
                .append(", journalServiceSupport='").append(journalServiceSupport).append('\'')
                .append(", isFreeBsd='").append(isFreeBsd).append('\'')
                .append(", executeCommandSupport='").append(executeCommandSupport).append('\'')
                .append(", journalServiceVersion='").append(journalServiceVersion).append('\'')
                .append('}').toString();
    }
}
