/*
 * Holds one tenant's inventory assignment as two JSON text columns plus timestamps, owned by the
 * tenant through a cascading one-to-one. The class does not read the JSON, and nothing in it moves
 * the temporary column into the main one.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The inventory items that the master assigned to a tenant, as JSON: the assignment in force, and
 * the one being discovered while a tenant update runs.
 */
@Entity
@Table(name = "TenantInventoryReference")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class TenantInventoryReference implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Lob
    @Column(name = "JsonInventories")
    private String jsonInventories;

    /**
     * Has no apply or rollback method, unlike Tenant's pairs, so copying it into jsonInventories
     * is left to the caller.
     */
    @Lob
    @Column(name = "JsonInventoriesTemp")
    private String jsonInventoriesTemp;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public String getName() {
        // Identifiable's name here is just the id as text, which reads "null" before the row is
        // saved.
        return String.valueOf(id);
    }
}
