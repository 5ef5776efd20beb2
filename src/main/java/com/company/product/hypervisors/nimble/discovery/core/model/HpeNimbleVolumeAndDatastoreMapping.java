/*
 * Links a datastore to a volume by storing both ids as plain numbers rather than entity
 * references, so neither end is loaded with the row.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "hpenimble_Volume_Datastore_Mapping")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
public class HpeNimbleVolumeAndDatastoreMapping {
    /**
     * These constants are entity field names, not column names, for use in property-based queries.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DATASTORE_ID = "datastoreId";
    public static final String COLUMN_VOLUME_ID = "nimbleVolumeId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "DatastoreId", nullable = false)
    private Long datastoreId;

    @Column(name = "NimbleVolumeId", nullable = false)
    private Long nimbleVolumeId;
}
