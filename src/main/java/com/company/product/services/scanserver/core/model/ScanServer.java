/*
 * JPA entity for a row of the ScanServers table, kept in the Hibernate second-level cache with
 * read-write concurrency. Lombok generates the getters and setters, and the setters return the
 * entity so calls can be chained.
 */
package com.company.product.services.scanserver.core.model;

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

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import static lombok.AccessLevel.PRIVATE;

@Entity
@Table(name = "ScanServers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@FieldDefaults(level = PRIVATE, makeFinal = false)
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class ScanServer implements Identifiable
{
	/**
	 * Matches the name of the credentialId field below.
	 */
	public static final String COLUMN_CREDENTIAL_ID = "credentialId";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	String name;

	@Basic
	@Column(name = "Platform", nullable = false)
	CommonConstants.PLATFORM platform;

	@Basic
	@Column(name = "Host", nullable = false)
	String host;

	@Basic
	@Column(name = "Type", nullable = false)
	CommonConstants.CREDENTIAL_TYPE type;

	@Basic
	@Column(name = "CredentialId")
	Long credentialId;

	@Basic
	@Column(name = "Username")
	String username;

	/**
	 * Mapped through a custom Hibernate type named for encryption, and left out of the generated
	 * toString.
	 */
	@Basic
	@Column(name = "Password")
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	@ToString.Exclude
	String password;

	@Basic
	@Column(name = "LoadFactor", nullable = false)
	Integer loadFactor;

	/**
	 * Joda DateTime values mapped through a custom Hibernate type rather than a standard JPA
	 * temporal mapping; both added and updated are nullable.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * Written out by hand to satisfy Identifiable. It returns null for an entity that has not been
	 * persisted yet, since the database identity column assigns the id.
	 */
	@Override
	public Long getId()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
