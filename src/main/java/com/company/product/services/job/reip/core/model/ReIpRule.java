/*
 * Entity on the ReIpRules table, with field access and chained Lombok setters. Source and target
 * address and mask are required columns, while gateway, DNS servers and suffix may be null. The
 * added and updated timestamps are Joda DateTimes persisted through a custom Hibernate type rather
 * than a JPA temporal mapping.
 */
package com.company.product.services.job.reip.core.model;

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

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A re-IP rule: a replica or recovered VM whose address falls in the source network gets an
 * address in the target network, with the gateway and DNS servers given. Addresses may hold "*"
 * for the octets kept from the source address.
 */
@Entity
@Table(name = "ReIpRules")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class ReIpRule implements Identifiable {

    /**
     * Generated by the database on insert, so it is null until the rule is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required, as is the source mask; together they decide which addresses the rule applies to.
     */
    @Basic
    @Column(name = "SourceIp", nullable = false)
    private String sourceIp;

    @Basic
    @Column(name = "SourceSubnetMask", nullable = false)
    private String sourceSubnetMask;

    /**
     * Required, like the target mask; this is the address the matching VM receives.
     */
    @Basic
    @Column(name = "TargetIp", nullable = false)
    private String targetIp;

    @Basic
    @Column(name = "TargetSubnetMask", nullable = false)
    private String targetSubnetMask;

    /**
     * The gateway and the DNS fields below may be left null.
     */
    @Basic
    @Column(name = "DefaultGateway", nullable = true)
    private String defaultGateway;

    @Basic
    @Column(name = "PrimaryDns", nullable = true)
    private String primaryDns;

    @Basic
    @Column(name = "SecondaryDns", nullable = true)
    private String secondaryDns;

    @Basic
    @Column(name = "DnsSuffix", nullable = true)
    private String dnsSuffix;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Set apart from added, so the rule keeps both its creation time and its last change.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * A rule is named by its source and target networks, e.g. "10.0.*.* -> 192.168.*.*".
     */
    @Override
    public String getName() {
        // String concatenation turns a null address into the word null, e.g. "null -> 192.168.*.*"
        // for a rule without a source IP.
        return sourceIp + " -> " + targetIp;
    }

    @Override
    public String toString() {
        // Lists every field except the two timestamps.
        return "ReIpRule{id=" + id + ", sourceIp=" + sourceIp + ", sourceSubnetMask=" + sourceSubnetMask + ", targetIp=" + targetIp
            + ", targetSubnetMask=" + targetSubnetMask + ", defaultGateway=" + defaultGateway + ", primaryDns=" + primaryDns
            + ", secondaryDns=" + secondaryDns + ", dnsSuffix=" + dnsSuffix + '}';
    }
}
