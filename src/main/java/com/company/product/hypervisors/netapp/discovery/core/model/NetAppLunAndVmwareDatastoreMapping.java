/*
 * Links a NetApp LUN to a VMware datastore, one row per pairing. The LUN is loaded eagerly as an
 * entity, while the datastore is held only as a numeric id with no mapped relation.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "netapp_Lun_Vmware_Datastores_Mapping")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NetAppLunAndVmwareDatastoreMapping {

    /**
     * Entity property paths for queries; COLUMN_LUN_ID navigates through the joined LUN to its id.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DATASTORE_ID = "datastoreId";
    public static final String COLUMN_LUN = "lun";
    public static final String COLUMN_LUN_ID = "lun.id";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "LunId", nullable = false)
    private NetAppLun lun;

    @Column(name = "DatastoreId", nullable = false)
    private Long datastoreId;
}
