/*
 * JPA entity, cached by Hibernate with read-write concurrency, holding one transporter's AWS
 * deployment settings in one row. Region, subnet, zone and instance are eager many-to-one links,
 * so they load with the row. The inbound filter and the instance type each have a previous copy.
 * The change checks compare each pair, applyEditChanges accepts the current values and
 * rollbackEditChanges restores the old ones. Lombok supplies the chained getters and setters; the
 * list form of the inbound filter setter is written by hand.
 */
package com.company.product.hypervisors.aws.transporter.core.model;

import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.services.core.model.Identifiable;

import java.util.List;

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
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Where and how a transporter runs on AWS: the region, subnet and zone it is deployed to, the EC2
 * instance it runs in, the key pair and security group made for it, the address ranges allowed in
 * (";" separated), its instance type and platform, the account used to log in to it over SSH and
 * how far its deployment got. The inbound filter and the instance type keep their last applied
 * value, so an edit of either is known until it is applied to the instance.
 */
@Entity
@Table(name = "aws_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class AwsDeploymentInfo implements Identifiable {

    /**
     * Separates the address ranges of the inbound filter.
     */
    private static final String INBOUND_FILTER_SEPARATOR = ";";

    public enum OPERATION_MODE {
        /**
         * The instance is started when the transporter is needed and stopped when it is not.
         */
        RUNNING_WHILE_REQUIRED,
        /**
         * The instance runs all the time, as the one this product runs on does.
         */
        ALWAYS_RUNNING;

        /**
         * True only for RUNNING_WHILE_REQUIRED.
         */
        public boolean isRunningWhileRequired() {
            return this == RUNNING_WHILE_REQUIRED;
        }
    }

    /**
     * Also stored by ordinal, so new states belong at the end.
     */
    public enum DEPLOYMENT_STATE {
        /**
         * The instance is launched; the transporter is not installed on it yet.
         */
        PROVISIONED,
        /**
         * The transporter is installed on the instance; the onboard import sets this state
         * directly.
         */
        TRANSPORTER_INSTALLED
    }

    /**
     * Generated by the database on insert, so it stays null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RegionId", nullable = true)
    private Region region;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "SubnetId", nullable = true)
    private Subnet subnet;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "AvailabilityZoneId", nullable = true)
    private AvailabilityZone availabilityZone;

    /**
     * The column is nullable, so readers must cope with no instance, as the DTO helper does when
     * it falls back to the stored region.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "Ec2InstanceId", nullable = true)
    private Ec2Instance ec2Instance;

    @Basic
    @Column(name = "InboundFilter", nullable = true, length = 4096)
    private String inboundFilter;

    /**
     * Written by applyEditChanges and read back by rollbackEditChanges.
     */
    @Basic
    @Column(name = "InboundFilterPrevious", nullable = true, length = 4096)
    private String inboundFilterPrevious;

    @Basic
    @Column(name = "InstanceType", nullable = true)
    private String instanceType;

    /**
     * Same role as inboundFilterPrevious, for the instance type.
     */
    @Basic
    @Column(name = "InstanceTypePrevious", nullable = true)
    private String instanceTypePrevious;

    @Basic
    @Column(name = "OperationMode", nullable = true)
    private OPERATION_MODE operationMode;

    @Basic
    @Column(name = "AutoConfigureVpc", nullable = true)
    private Boolean autoConfigureVpc;

    @Basic
    @Column(name = "IsWindowsPlatform", nullable = true)
    private Boolean isWindowsPlatform;

    /**
     * Null when unknown; the DTO shows it as 0.
     */
    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;

    @Basic
    @Column(name = "UserName", nullable = true)
    private String userName;

    @Basic
    @Column(name = "KeypairName", nullable = true)
    private String keypairName;

    /**
     * Read and written through the custom EncryptedString Hibernate type rather than as a plain
     * string, in a column of up to 8192 characters.
     */
    @Basic
    @Column(name = "KeyMaterial", nullable = true, length = 8192)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String keyMaterial;

    @Basic
    @Column(name = "SecurityGroupName", nullable = true)
    private String securityGroupName;

    @Basic
    @Column(name = "SecurityGroupId", nullable = true)
    private String securityGroupId;

    /**
     * Stored by ordinal, as operationMode is.
     */
    @Basic
    @Column(name = "DeploymentState", nullable = true)
    private DEPLOYMENT_STATE deploymentState;

    @Basic
    @Column(name = "WasInfoDownloaded", nullable = true)
    private Boolean wasInfoDownloaded;

    @Basic
    @Column(name = "Support64BitAmazonEbsRepository", nullable = true)
    private Boolean support64BitAmazonEbsRepository;

    /**
     * The entity has no name of its own, so Identifiable gets null.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Stores the string as given, with no splitting or checks.
     */
    public AwsDeploymentInfo setInboundFilter(String inboundFilter) {
        this.inboundFilter = inboundFilter;
        return this;
    }

    /**
     * The ranges joined with ";", as the security group rules read them back.
     */
    public AwsDeploymentInfo setInboundFilter(List<String> inboundFilter) {
        this.inboundFilter = inboundFilter == null ? null : StringUtils.join(inboundFilter, INBOUND_FILTER_SEPARATOR);
        return this;
    }

    public boolean isInboundFilterChanged() {
        // Null-safe: both null counts as unchanged, and null against a value counts as changed.
        return ObjectUtils.notEqual(inboundFilter, inboundFilterPrevious);
    }

    public boolean isInstanceTypeChanged() {
        return ObjectUtils.notEqual(instanceType, instanceTypePrevious);
    }

    /**
     * Either change must be carried to the instance before it counts as applied.
     */
    public boolean areCriticalChanges() {
        return isInboundFilterChanged() || isInstanceTypeChanged();
    }

    /**
     * Called once the current values are in force; afterwards both change checks are false.
     */
    public AwsDeploymentInfo applyEditChanges() {
        inboundFilterPrevious = inboundFilter;
        instanceTypePrevious = instanceType;
        return this;
    }

    /**
     * Example: previous type t2.micro, edited to t3.large, makes isInstanceTypeChanged true;
     * rollback puts t2.micro back and the check turns false.
     */
    public AwsDeploymentInfo rollbackEditChanges() {
        inboundFilter = inboundFilterPrevious;
        instanceType = instanceTypePrevious;
        return this;
    }

    @Override
    public String toString() {
        // Prints only region, instance type, mode and state; the key material and other fields
        // stay out.
        return "AwsDeploymentInfo{" +
                "region=" + region +
                ", instanceType='" + instanceType + '\'' +
                ", operationMode=" + operationMode +
                ", deploymentState=" + deploymentState +
                '}';
    }
}
