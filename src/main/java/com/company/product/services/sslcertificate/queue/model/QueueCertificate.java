/*
 * Persists a named certificate record in the QueueCertificates table. Each record holds its PEM
 * certificate, private key, intermediate CA and keystore as binary columns, alongside a password,
 * an enabled flag, a type and added/updated timestamps. Class-level Lombok setters return this, so
 * fields can be set in a chain. Getters exist only for the annotated fields plus the hand-written
 * getId and getName from Identifiable. Hibernate keeps instances in its second-level cache with a
 * read-write strategy, and toString summarises the record without printing the binary contents.
 */
package com.company.product.services.sslcertificate.queue.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.RenderingUtils;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "QueueCertificates")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true) @Setter
public class QueueCertificate implements Identifiable {

  /**
   * Equals the Java field name enabled, not its column name Enabled.
   */
  public static final String ENABLE = "enabled";

  /**
   * With IDENTITY generation the database assigns this value on insert, so it stays unset until
   * the entity is persisted unless the public setter is called.
   */
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Basic @Column(name = "Name", nullable = false)
  private String name;

  @Basic @Column(name = "Description") @Getter
  private String description;

  @Basic @Column(name = "Password", nullable = true) @Getter
  @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
  private String password;

  @Basic @Column(name = "Enabled", nullable = false) @Getter
  private Boolean enabled;

  /**
   * Both timestamps go through the same custom Hibernate type, and nothing in this class fills
   * them in automatically.
   */
  @Column(name = "Added") @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") @Getter
  private DateTime added;

  @Column(name = "Updated") @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") @Getter
  private DateTime updated;

  @Basic @Column(name = "QueueCertificateType", nullable = false) @Getter
  private QueueCertificateType queueCertificateType;

  /**
   * All four binary columns are fetched eagerly, so loading one entity loads every one of them;
   * each is declared with a length of 1000000.
   */
  @Lob @Basic(fetch = FetchType.EAGER) @Type(type = "binary") @Column(name = "CertificatePem", length = 1000000) @Getter
  private byte[] certificatePem;

  @Lob @Basic(fetch = FetchType.EAGER) @Type(type = "binary") @Column(name = "PrivateKeyPem", length = 1000000) @Getter
  private byte[] privateKeyPem;

  @Lob @Basic(fetch = FetchType.EAGER) @Type(type = "binary") @Column(name = "IntermediateCaPem", length = 1000000) @Getter
  private byte[] intermediateCaPem;

  @Lob @Basic(fetch = FetchType.EAGER) @Type(type = "binary") @Column(name = "KeystoreData", length = 1000000) @Getter
  private byte[] keystoreData;

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append("QueueCertificate{")
        .append("id=").append(id)
        .append(", name='").append(name).append('\'')
        .append(", description='").append(description).append('\'')
        .append(", password='").append(RenderingUtils.obfuscatePassword(password)).append('\'')
        .append(", enabled=").append(enabled)
        .append(", added=").append(added)
        .append(", updated=").append(updated)
        .append(", queueCertificateType=").append(queueCertificateType)
        .append(", certificatePem=").append(certificatePem != null ? "[bytes:" + certificatePem.length + "]" : null)
        .append(", privateKeyPem=").append(privateKeyPem != null ? "[bytes:" + privateKeyPem.length + "]" : null)
        .append(", intermediateCaPem=").append(intermediateCaPem != null ? "[bytes:" + intermediateCaPem.length + "]" : null)
        .append(", keystoreData=").append(keystoreData != null ? "[bytes:" + keystoreData.length + "]" : null)
        .append('}')
        .toString();
  }

  public enum QueueCertificateType {
    SELF_SIGNED, NEW_CERTIFICATE
  }

}
