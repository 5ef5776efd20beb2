/*
 * A stored credential, mapped by JPA field access to the Credentials table and held in a
 * read-write second-level cache. The password, private key and key password columns go through a
 * custom EncryptedString Hibernate type, and the added and updated times through a type that
 * stores them as a millisecond long. Hand-written setters return the entity, so calls can be
 * chained while building one.
 */
package com.company.product.services.credential.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "Credentials")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Credential implements Identifiable {
    /**
     * Generated by the database identity column, so it is null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required column, also exposed through Identifiable.getName.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private CommonConstants.CREDENTIAL_TYPE type;

    @Basic
    @Column(name = "Username", nullable = false)
    private String username;

    /**
     * Stored through the encrypting type; the column may be null.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    /**
     * Key text, stored through the same encrypting type as the password.
     */
    @Basic
    @Column(name = "PrivateKey", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String privateKey;

    @Basic
    @Column(name = "PrivateKeyFileName", nullable = true)
    private String privateKeyFileName;

    /**
     * Passphrase for the private key, also stored through the encrypting type.
     */
    @Basic
    @Column(name = "KeyPassword", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String keyPassword;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    /**
     * Nullable string; CredentialFilter.TENANT_UUID filters on this field by name.
     */
    @Basic
    @Column(name = "TenantUuid", nullable = true)
    private String tenantUuid;

    /**
     * Persisted as milliseconds in a long column through the custom date type; updated uses the
     * same mapping.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Each setter returns this, so a credential can be built in one chained expression.
     */
    public Credential setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Credential setName(String name) {
        this.name = name;
        return this;
    }

    public CommonConstants.CREDENTIAL_TYPE getType() {
        return type;
    }

    public Credential setType(CommonConstants.CREDENTIAL_TYPE type) {
        this.type = type;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public Credential setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Credential setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public Credential setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public String getPrivateKeyFileName() {
        return privateKeyFileName;
    }

    public Credential setPrivateKeyFileName(String privateKeyFileName) {
        this.privateKeyFileName = privateKeyFileName;
        return this;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public Credential setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Credential setDescription(String description) {
        this.description = description;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Credential setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Credential setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * The constant is compared against the field, so a null type gives false instead of throwing.
     */
    public boolean isPrivateKey() {
        return CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(this.type);
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public Credential setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    /**
     * Only id, type and username are printed; the password, private key and key password are left
     * out.
     */
    @Override
    public String toString() {
        return "Credential{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", username='" + username + '\'' +
                '}';
    }
}
