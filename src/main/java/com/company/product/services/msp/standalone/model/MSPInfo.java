/*
 * JPA entity for one row of the MSPs table, read and written through its fields and kept in
 * Hibernate's second-level cache with read-write concurrency. Lombok generates getters and
 * setters, and each setter returns this so calls can be chained. update copies another instance's
 * values onto this one, and resetMSPInfoChanged clears the two change flags.
 */
package com.company.product.services.msp.standalone.model;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "MSPs")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class MSPInfo implements Identifiable {

    /**
     * The database assigns the key on insert through an identity column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "StUuid")
    private String stUuid;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "Port", nullable = false)
    private Integer port;

    @Basic
    @Column(name = "ListeningPort", nullable = false)
    private Integer listeningPort;

    @Basic
    @Column(name = "Username", nullable = false)
    private String username;

    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "ContactEmail")
    private String contactEmail;

    @Basic
    @Column(name = "ContactPhone")
    private String contactPhone;

    @Basic
    @Column(name = "Website")
    private String website;

    /**
     * Boxed Boolean columns without nullable = false, so either flag can be null until it is set.
     */
    @Basic
    @Column(name = "IsNewSSLCertificateInstalled")
    private Boolean isNewSSLCertificateInstalled;

    @Basic
    @Column(name = "IsUserCredentialChanged")
    private Boolean isUserCredentialChanged;

    /**
     * Copies every mapped field except id, including nulls, so the target keeps its own identity;
     * returns this for chaining.
     */
    public MSPInfo update(MSPInfo mspInfo) {
        this.setName(mspInfo.getName())
                .setUuid(mspInfo.getUuid())
                .setStUuid(mspInfo.getStUuid())
                .setHost(mspInfo.getHost())
                .setPort(mspInfo.getPort())
                .setListeningPort(mspInfo.getListeningPort())
                .setUsername(mspInfo.getUsername())
                .setPassword(mspInfo.getPassword())
                .setContactEmail(mspInfo.getContactEmail())
                .setContactPhone(mspInfo.getContactPhone())
                .setWebsite(mspInfo.getWebsite())
                .setIsUserCredentialChanged(mspInfo.getIsUserCredentialChanged())
                .setIsNewSSLCertificateInstalled(mspInfo.getIsNewSSLCertificateInstalled());
        return this;
    }

    /**
     * Sets both flags to false in memory only; the change reaches the database when the entity is
     * saved.
     */
    public void resetMSPInfoChanged() {
        this.setIsUserCredentialChanged(false)
                .setIsNewSSLCertificateInstalled(false);
    }
}
