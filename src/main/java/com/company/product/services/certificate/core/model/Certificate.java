package com.company.product.services.certificate.core.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Generated;
import lombok.Getter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Stored certificate; its password is persisted encrypted.
 */
@Entity
@Table(name = "Certificates")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Certificate implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    @Getter
    private String description;

    @Lob
    @Basic(fetch = FetchType.EAGER)
    @Type(type = "binary")
    @Column(name = "Certificate", length = 1000000, nullable = false)
    @Getter
    private byte[] certificate;

    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    private String password;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime updated;

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Certificate{");
        sb.append("id='").append(this.id).append('\'');
        sb.append(", name='").append(this.name).append('\'');
        sb.append(", description='").append(this.description).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Generated
    public Certificate setId(Long id) {
        this.id = id;
        return this;
    }

    @Generated
    public Certificate setName(String name) {
        this.name = name;
        return this;
    }

    @Generated
    public Certificate setDescription(String description) {
        this.description = description;
        return this;
    }

    @Generated
    public Certificate setCertificate(byte[] certificate) {
        this.certificate = certificate;
        return this;
    }

    @Generated
    public Certificate setPassword(String password) {
        this.password = password;
        return this;
    }

    @Generated
    public Certificate setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Generated
    public Certificate setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
}
