/*
 * Persists one KMS key record per row of aws_EncryptionSettings, tied to a discovery Region and
 * second-level cached with read-write concurrency. Setters return the entity, so KmsKeyService can
 * build a record in one chained expression. The id comes from the database identity column on
 * insert. As KmsKeyService fills it, the kmsKey column holds the KMS key id through a custom
 * encrypted string type, keyId holds the key ARN, and keyAlias holds the alias without its prefix.
 * Added and updated are stored as epoch milliseconds.
 */
package com.company.product.hypervisors.aws.encryption.core.model;

import com.company.product.hypervisors.aws.discovery.core.model.Region;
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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "aws_EncryptionSettings")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class KmsKey implements Identifiable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Override
	public Long getId() {
		return id;
	}

	public KmsKey setId(Long id) {
		this.id = id;
		return this;
	}

	/**
	 * Always null, so callers of Identifiable.getName get no display name for these records.
	 */
	@Override
	public String getName() {
		return null;
	}

	/**
	 * KmsKeyService matches stored rows against a KMS key id through this attribute; it is
	 * required and passes through the encrypted type on every write and read.
	 */
	@Getter
	@Basic
	@Column(name = "KmsKey", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String kmsKey;

	@Getter
	@Basic
	@Column(name = "KeyId", nullable = true)
	private String keyId;

	@Getter
	@Basic
	@Column(name = "KeyAlias", nullable = true)
	private String keyAlias;

	/**
	 * Loaded eagerly with the key and required, so a region must be set before saving.
	 */
	@Getter
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "RegionId", nullable = false)
	private Region region;

	@Getter
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Getter
	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	public KmsKey setKmsKey(String kmsKey) {
		this.kmsKey = kmsKey;
		return this;
	}

	public KmsKey setKeyId(String keyId) {
		this.keyId = keyId;
		return this;
	}

	public KmsKey setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
		return this;
	}

	public KmsKey setRegion(Region region) {
		this.region = region;
		return this;
	}

	public KmsKey setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public KmsKey setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

}
