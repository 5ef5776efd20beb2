/*
 * Stores where a replica's source instance came from, as plain text values in its own cached
 * table, with no link to other entities and no role in the hierarchy. Every column is nullable, so
 * any part of the location may be missing.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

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

/**
 * Where the source instance of a replica AMI was: its vid and name, the job's location unit vid,
 * and the vids of its key pair, subnet, zone and security groups (comma separated), with its
 * instance type. A failback puts the instance back there.
 */
@Entity
@Table(name = "aws_Ec2InstanceOriginalInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OriginalInfo {

    /**
     * Identity-generated key, null until saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Vid", nullable = true)
    private String vid;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    /**
     * Vid of the job's location unit, not of the instance itself.
     */
    @Basic
    @Column(name = "LuVid", nullable = true)
    private String luVid;

    @Basic
    @Column(name = "KeyPairVid", nullable = true)
    private String keyPairVid;

    @Basic
    @Column(name = "SubnetVid", nullable = true)
    private String subnetVid;

    @Basic
    @Column(name = "AvailabilityZoneVid", nullable = true)
    private String availabilityZoneVid;

    /**
     * Type name kept as text, with no check against known types.
     */
    @Basic
    @Column(name = "InstanceType", nullable = true)
    private String instanceType;

    /**
     * Several vids joined by commas in one column of up to 4096 characters.
     */
    @Basic
    @Column(name = "SecurityGroupVids", nullable = true, length = 4096)
    private String securityGroupVids;
}
